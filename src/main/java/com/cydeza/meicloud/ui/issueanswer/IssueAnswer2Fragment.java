/*
 * Shows a static answer page from fragment_issue_answer_2, with no view changes after inflation.
 */
package com.cydeza.meicloud.ui.issueanswer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cydeza.meicloud.R;

public class IssueAnswer2Fragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_issue_answer_2, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // No setup follows, unlike sibling pages that set text margins here.
        super.onActivityCreated(savedInstanceState);
    }
}
