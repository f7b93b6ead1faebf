/*
 * Inflates a static answer page and, after the activity is created, gives seven text views a
 * shared leading margin of 22 dp converted to pixels through DensityUtils and FileUtils.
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

public class IssueAnswer4Fragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing container with false keeps the root's layout params and leaves attaching to the
        // fragment manager.
        return inflater.inflate(R.layout.fragment_issue_answer_4, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTextSize();
    }

    private void setTextSize(){
        View view = getView();
        // Computed once and applied to every listed view; each id must exist in
        // fragment_issue_answer_4 as a TextView, or the cast or the call on a null view fails.
        int size = DensityUtils.dp2px(22.0F);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_4_0),size);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_4_1),size);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_4_2),size);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_4_3),size);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_4_4),size);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_4_5),size);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_4_6),size);
    }
}
