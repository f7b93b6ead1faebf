/*
 * Inflates a static answer page and, once the activity is created, gives six text views the same
 * leading margin of 22 dp converted to pixels through DensityUtils and FileUtils.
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

public class IssueAnswer0Fragment extends Fragment {


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root, the layout_ attributes of the layout's root element get no parent to
        // apply to, unlike the sibling pages that pass container with false.
        return inflater.inflate(R.layout.fragment_issue_answer_0, null);
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTextSize();
    }

    private void setTextSize(){
        // getView is non-null here because onCreateView has returned a view; each id must resolve
        // to a TextView in fragment_issue_answer_0 or the cast or call fails.
        View view = getView();
        int size = DensityUtils.dp2px(22.0F);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_0_0),size);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_0_1),size);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_0_2),size);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_0_3),size);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_0_4),size);
        FileUtils.setLeadingMargin((TextView) view.findViewById(R.id.framgnet_issue_answer_tv_0_5),size);
    }
}
