/*
 * Inflates a static answer page and, once the activity is created, gives four text views a leading
 * margin of 22 dp converted to pixels.
 */
package com.cydeza.meicloud.ui.issueanswer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;

public class IssueAnswer1Fragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing container with false lets the root's layout_ attributes apply without attaching
        // the view, which the fragment manager does itself.
        return inflater.inflate(R.layout.fragment_issue_answer_1, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTextSize();
    }

    private void setTextSize(){
        View view = getView();
        // One pixel value is computed once and reused, so all four views share the same margin.
        int size = DensityUtils.dp2px(22.0F);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_1_0),size);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_1_1),size);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_1_2),size);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_1_3),size);
    }
}
