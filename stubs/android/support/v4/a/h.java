/*
 * Stand-in for the support library's Fragment, kept under its obfuscated name. It hands on to the
 * framework's android.app.Fragment: each lifecycle call reaches the obfuscated override that the
 * app's fragments write.
 */
package android.support.v4.a;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class h extends Fragment {

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onAttach */
    public void a(Context context) {
    }

    /** onActivityResult */
    public void a(int requestCode, int resultCode, Intent data) {
    }

    /** onResume */
    public void t() {
    }

    /** onPause */
    public void u() {
    }

    /** onStart */
    public void d() {
    }

    /** onStop */
    public void e() {
    }

    /** onSaveInstanceState */
    public void e(Bundle outState) {
    }

    /** startActivityForResult */
    public void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /** startActivity */
    public void a(Intent intent) {
        startActivity(intent);
    }

    /** getString */
    public final String a(int resId) {
        return getString(resId);
    }

    /** getContext */
    public Context j() {
        // The framework getContext exists only from API 23, while the support Fragment's works on
        // older releases too.
        return getContext();
    }

    /** getActivity */
    public final i k() {
        return (i) getActivity();
    }

    /** getResources */
    public final Resources l() {
        return getResources();
    }

    /** getFragmentManager */
    public final n m() {
        // Wraps the manager in a new n on every call, unlike the support Fragment, which always
        // returns the same manager.
        return new n(getFragmentManager());
    }

    /** setArguments */
    public void g(Bundle args) {
        setArguments(args);
    }

    /** getArguments */
    public final Bundle h() {
        return getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        a(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        t();
    }

    @Override
    public void onPause() {
        super.onPause();
        u();
    }

    @Override
    public void onStart() {
        super.onStart();
        d();
    }

    @Override
    public void onStop() {
        super.onStop();
        e();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        e(outState);
    }
}
