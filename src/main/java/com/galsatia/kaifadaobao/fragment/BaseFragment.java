/*
 * Runs a subclass's loadData(true) once, on the first initData call; later calls do nothing.
 */
package com.galsatia.kaifadaobao.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    boolean hasInit;

    public void initData() {
        if (!hasInit) {
            hasInit = true;
            loadData(true);
        }
    }

    protected void loadData(boolean needDialog) {

    }
}
