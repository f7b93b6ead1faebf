/*
 * Collects every layout name that a source file under src/main/java refers to as R.layout.<name>,
 * then runs one inflation test per name. The parameters method scans the sources once, the runner
 * builds one instance per name, and inflates resolves that name to its id by reflection and
 * inflates it under the app theme.
 */
package com.cydeza.meicloud;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Inflates every layout that src/main/java names, so a missing or mistyped view class fails. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> layouts() throws IOException {
        // A TreeSet drops names used in several files and gives a sorted, stable test order.
        TreeSet<String> names = new TreeSet<>();
        // The leading \b stops a match inside a longer identifier such as XR.layout.y; group 1 is
        // the name, so setContentView(R.layout.main) yields main.
        Pattern p = Pattern.compile("\\bR\\.layout\\.(\\w+)");
        // The path is relative, so the run's working directory must be the module root or the walk
        // throws.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".java"))::iterator) {
                Matcher m = p.matcher(new String(Files.readAllBytes(f), "UTF-8"));
                while (m.find()) names.add(m.group(1));
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (String n : names) out.add(new Object[]{n});
        return out;
    }

    private final String name;

    public LayoutsInflateTest(String name) {
        this.name = name;
    }

    @Test
    public void inflates() throws Exception {
        // Reflects on the generated R.layout class; a name with no such field throws
        // NoSuchFieldException and fails that case.
        int id = R.layout.class.getField(name).getInt(null);
        // Wraps the application in R.style.AppTheme so that views reading theme attributes can
        // resolve them.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // A parent with attachToRoot false lets layout_ parameters be read without attaching the
        // view to anything.
        assertNotNull(LayoutInflater.from(context).inflate(id, new FrameLayout(context), false));
    }
}
