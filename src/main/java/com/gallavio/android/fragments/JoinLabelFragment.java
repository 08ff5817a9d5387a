/*
 * Hosts the shared-labels list as a child fragment and carries out a pending invitation to join a
 * label. On each resume it checks the global properties for a join token. If one is present, it
 * either accepts the invitation straight away or first runs an introduction step whose callback
 * performs the acceptance. Each join action builds a fresh LabelJoinController on this fragment's
 * view. All options menu items are hidden while this fragment is shown.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.family.JoinerWidgetPresenter;
import app.family.LabelJoinController;

import com.gallavio.android.activities.BaseFragment;
import com.gallavio.android.activities.LabelAlbumsFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import app.screen.ScreenView;

import java.util.Arrays;
import java.util.Map;

public class JoinLabelFragment extends BaseFragment {

    private String toLabelList(String sourceList) {
        // Splits a comma-separated list of sources and returns the label type that Labels derives
        // from them.
        String[] sources = StringUtils.split(sourceList, ",");
        String type = Labels.labelTypeFromSources(Arrays.asList(sources));
        return type;
    }

    public static JoinLabelFragment newInstance() {
        return new JoinLabelFragment();
    }

    private void acceptJoinLabel(String token, String label, String sourceTypes) {
        createJoinBanner(token, label, sourceTypes).runFor(token);
    }

    private void declineJoinLabel(String token, String label, String sourceTypes) {
        createJoinBanner(token, label, sourceTypes).declineJoin(token);
    }

    private void declineJoinLabelAfterIntro(String token, String label, String sourceTypes) {
        declineJoinLabel(token, label, sourceTypes);
    }

    /**
     * A new controller is created for every call, bound to getView(), so it can only be used after
     * onCreateView has returned.
     */
    private JoinerWidgetPresenter createJoinBanner(String token, String label, String sourceTypes) {
        LabelJoinController widget = LabelJoinController.create(getView(), token);
        widget.setLabelName(label);
        widget.setSourceTypes(sourceTypes);
        return widget;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sharedview, container, false);
        FragmentManager fm = getChildFragmentManager();

        LabelAlbumsFragment collaborativeLabelsFragment =
                (LabelAlbumsFragment) fm.findFragmentByTag("com.gallavio.android.activities.CollaborativeLabelsFragment");

        if (collaborativeLabelsFragment == null) {
            collaborativeLabelsFragment = LabelAlbumsFragment.newInstance();
            fm.beginTransaction()
                    .replace(R.id.labels_fragment_container, collaborativeLabelsFragment, "com.gallavio.android.activities.CollaborativeLabelsFragment")
                    .commit();
        }

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides every item contributed to the menu, including ones added by the activity.
        for (int i=0; i<menu.size(); ++i) {
            menu.getItem(i).setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Map<Controller.GlobalProperty, String> properties = Controller.getGlobalProperties();
        // The token's presence alone decides whether an invitation is pending; name and source
        // types are read without their own checks.
        if (properties.containsKey(Controller.GlobalProperty.JOIN_LABEL_TOKEN)) {
            String token = Controller.getGlobalProperties().get(Controller.GlobalProperty.JOIN_LABEL_TOKEN);
            String label =  Controller.getGlobalProperties().get(Controller.GlobalProperty.JOIN_LABEL_NAME);
            final String sourceTypes = Controller.getGlobalProperties().get(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES);
            String labelTypes = toLabelList(sourceTypes);
            IntroduceYourselfUtil intro = IntroduceYourselfUtil.create();
            if (intro.needsIntroduction()) {
                // The keys are removed before the introduction starts, so a later onResume does
                // not find the token and start the flow a second time.
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_TOKEN);
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_NAME);
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES);
                // The lambda captures token, label and sourceTypes, so acceptance still has them
                // after the global entries are gone.
                intro.introduceWithParams((ScreenView) getActivity(), 130, () -> acceptJoinLabel(token, label, sourceTypes), IntroduceYourselfUtil.joinLabelParams(labelTypes, label));
            } else {
                acceptJoinLabel(token, label, sourceTypes);
            }
        }
    }
}
