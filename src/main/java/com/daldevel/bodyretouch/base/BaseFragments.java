package com.daldevel.bodyretouch.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldevel.bodyretouch.MyApplication;

import org.greenrobot.eventbus.EventBus;

public class BaseFragments {

    /**
     * Inflates getLayoutId() and hands the view to initViews. It is registered with EventBus
     * while created, so its @Subscribe methods receive events.
     */
    public abstract static class BaseFragment extends Fragment {

        protected abstract int getLayoutId();

        public abstract void initViews(View view);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // EventBus register throws when the class has no @Subscribe method, so every subclass
            // needs one. Registration lasts to onDestroy, not with the view.
            EventBus.getDefault().register(this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(getLayoutId(), container, false);
            // initViews runs before the view is returned, so the view is not yet in the container.
            initViews(view);
            return view;
        }

        @Override
        public void onDestroy() {
            EventBus.getDefault().unregister(this);
            super.onDestroy();
        }

        /**
         * The host activity once attached, else the application: loading starts in the
         * constructors, before attach.
         */
        public Context getHostContext() {
            Context host = getActivity();
            return host != null ? host : MyApplication.getApplication();
        }
    }
}
