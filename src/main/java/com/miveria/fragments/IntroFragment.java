/*
 * Shows one of five intro pages, choosing the layout from a page index that newInstance stores in
 * the fragment's arguments and onCreate reads back.
 */
package com.miveria.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miveria.R;

/**
 * Fragment showing a single page of the intro
 */
public class IntroFragment extends Fragment {

    private static final String BUNDLE_ARGUMENT_PAGE_KEY = "page";

    private int _page;

    public IntroFragment() {
        // Required empty public constructor
    }

    /**
     * The page is passed through arguments rather than a constructor, so it survives the system
     * recreating the fragment through the empty constructor.
     */
    public static IntroFragment newInstance(int page) {
        IntroFragment introFragment = new IntroFragment();

        Bundle args = new Bundle();
        args.putInt(BUNDLE_ARGUMENT_PAGE_KEY, page);
        introFragment.setArguments(args);

        return introFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment whose arguments lack the page key fails here instead of showing a wrong page.
        if (!getArguments().containsKey(BUNDLE_ARGUMENT_PAGE_KEY)) {
            throw new RuntimeException("Fragment must contain a \"page\" argument!");
        }

        _page = getArguments().getInt(BUNDLE_ARGUMENT_PAGE_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Pages 0 to 4 each have their own layout; any other index returns no view at all.
        int layoutId = R.layout.intro_fragment_layout_0;

        switch (_page) {
            case 0:
                layoutId = R.layout.intro_fragment_layout_0;
                break;
            case 1:
                layoutId = R.layout.intro_fragment_layout_1;
                break;
            case 2:
                layoutId = R.layout.intro_fragment_layout_2;
                break;
            case 3:
                layoutId = R.layout.intro_fragment_layout_3;
                break;
            case 4:
                layoutId = R.layout.intro_fragment_layout_4;
                break;
            default:
                return null;
        }

        View rootView = getActivity().getLayoutInflater().inflate(layoutId, container, false);

        // The view's tag holds the page index, e.g. 2 for the third page.
        rootView.setTag(_page);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
