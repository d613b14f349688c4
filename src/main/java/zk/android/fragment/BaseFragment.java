/*
 * Fragment base class that, while the static DEBUG flag is true, writes one debug line under the
 * "FragmentState" tag for each lifecycle callback it overrides, naming the concrete subclass and
 * the callback. Each override logs first and then hands off to the androidx Fragment superclass,
 * so the log order follows the order in which the system calls the callbacks. A subclass that
 * overrides one of these must still call super for its line to appear.
 */
package zk.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

@SuppressWarnings("ALL")
public class BaseFragment extends Fragment {
    /**
     * Computed per instance from the runtime class, so a subclass named SettingsFragment logs
     * "SettingsFragment onResume" rather than "BaseFragment onResume".
     */
    protected String LOGTAG = getClass().getSimpleName();
    /**
     * Static and shared by every fragment in the process, so setting it once turns logging on or
     * off for all of them; false by default, so nothing is logged.
     */
    public static boolean DEBUG = false;

    /**
     * This is the Activity overload of onAttach; the Context overload is not overridden here and
     * writes no line.
     */
    @Override
    public void onAttach(Activity activity) {
        if(DEBUG)
            Log.d("FragmentState", LOGTAG+" onAttach");
        super.onAttach(activity);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if(DEBUG)
            Log.d("FragmentState",LOGTAG+" onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(DEBUG)
            Log.d("FragmentState", LOGTAG+" onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(DEBUG)
            Log.d("FragmentState", LOGTAG+" onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(DEBUG)
            Log.d("FragmentState", LOGTAG+" onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if(DEBUG)
            Log.d("FragmentState", LOGTAG+" onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }



    @Override
    public void onLowMemory() {
        if(DEBUG)
            Log.d("FragmentState", LOGTAG+" onLowMemory");
        super.onLowMemory();
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if(DEBUG)
            Log.d("FragmentState", LOGTAG+" onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
    }



    /**
     * Returning the superclass result means this class adds no transition animation of its own.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if(DEBUG)
            Log.d("FragmentState", LOGTAG+" onCreateAnimation");
        return super.onCreateAnimation(transit, enter, nextAnim);
    }


    @Override
    public void onDestroy() {
        if(DEBUG)
            Log.d("FragmentState", LOGTAG+" onDestroy");
        super.onDestroy();
    }


    /**
     * Logged before the view teardown in super, so this line precedes any teardown work done by
     * the superclass.
     */
    @Override
    public void onDestroyView() {
        if(DEBUG)
            Log.d("FragmentState", LOGTAG+" onDestroyView");
        super.onDestroyView();
    }


    @Override
    public void onDetach() {
        if(DEBUG)
            Log.d("FragmentState", LOGTAG+" onDetach");
        super.onDetach();
    }


    @Override
    public void onPause() {
        if(DEBUG)
            Log.d("FragmentState", LOGTAG+" onPause");
        super.onPause();
    }


    @Override
    public void onResume() {
        if(DEBUG)
            Log.d("FragmentState", LOGTAG+" onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        if(DEBUG)
            Log.d("FragmentState", LOGTAG+" onStart");
        super.onStart();
    }


    @Override
    public void onStop() {
        if(DEBUG)
            Log.d("FragmentState", LOGTAG+" onStop");
        super.onStop();
    }
}
