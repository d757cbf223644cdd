// Stand-in for the RxPermissions library (not served by any registry): runtime permission
// requests as an Observable<Boolean>, answered through a headless support Fragment.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(String... permissions) {
        boolean all = true;
        for (String p : permissions) {
            all &= ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED;
        }
        if (all) return Observable.just(true);
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        PermissionFragment f = (PermissionFragment) fm.findFragmentByTag(TAG);
        if (f == null) {
            f = new PermissionFragment();
            fm.beginTransaction().add(f, TAG).commitNowAllowingStateLoss();
        }
        // The dialog is requested during this call, not on subscription as in the library, and a
        // PublishSubject replays nothing, so subscribing after the user answers gets no value.
        PublishSubject<Boolean> subject = PublishSubject.create();
        int code = ++f.lastCode & 0xff;
        f.pending.put(code, subject);
        f.requestPermissions(permissions, code);
        return subject;
    }

    public static class PermissionFragment extends Fragment {
        final SparseArray<PublishSubject<Boolean>> pending = new SparseArray<>();
        int lastCode;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            PublishSubject<Boolean> subject = pending.get(requestCode);
            if (subject == null) return;
            pending.remove(requestCode);
            boolean all = grantResults.length > 0;
            for (int r : grantResults) all &= r == PackageManager.PERMISSION_GRANTED;
            subject.onNext(all);
            subject.onComplete();
        }
    }
}
