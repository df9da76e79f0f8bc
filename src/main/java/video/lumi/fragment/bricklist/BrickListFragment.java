/*
 * Shows a brick list in a recycler view whose adapter is built in onViewCreated from the
 * customiser set so far; a customiser set later is passed on to that adapter. Refresh loads the
 * first page again and needs the view to exist, since the adapter is only created there.
 */
package video.lumi.fragment.bricklist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import video.lumi.R;

public class BrickListFragment extends RecyclingListFragment {
    private BrickListRecyclerAdapter mAdapter;
    private BrickListCustomiser mCustomiser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(R.layout.fragment_bricklist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        mAdapter = new BrickListRecyclerAdapter(getActivity(), this, mCustomiser);
        recyclerView.setAdapter(mAdapter);
    }

    protected BrickListRecyclerAdapter getAdapter() {
        return mAdapter;
    }

    public void setCustomiser(BrickListCustomiser customiser) {
        mCustomiser = customiser;
        if (mAdapter != null)
            mAdapter.setCustomiser(mCustomiser);
    }


    @Override
    public void refresh() {
        mAdapter.fetchFirstPage();
    }
}
