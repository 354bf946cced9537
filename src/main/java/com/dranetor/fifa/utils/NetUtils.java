/*
 * Measures TCP connect time to each profile's server and keeps re-measuring it every timeOut
 * milliseconds until clearPing is called. ping starts one probe per list entry. Each probe runs
 * checkDelay on an IO thread and reports on the main thread. Its listener then calls
 * delayFiveSecondAndCheckDelay, which waits and calls checkDelay again with the same listener.
 * Every probe and timer subscription sits in the shared static childDisposables list, so clearPing
 * can stop every running loop at once.
 */
package com.dranetor.fifa.utils;

import android.util.Log;

import com.dranetor.fifa.DelayProfile;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NetUtils {
    /**
     * Serves both as the socket connect timeout and as the pause between rounds, so with 5000 each
     * round for a profile takes its connect time plus five seconds.
     */
    public static long timeOut = 5000L;
    private static String TAG = "NetUtils";
    /**
     * Holds the probe and timer subscriptions so clearPing can stop all of them at once; finished
     * ones are dropped each round.
     */
    private static ArrayList<Disposable> childDisposables = new ArrayList<>();

    /**
     * The index passed to the listener is the profile's position in list, so callers can map each
     * result back to its entry.
     */
    public static void ping(List<DelayProfile> list, OnPingListener onPingListener) {
        for (int i = 0; i < list.size(); i++) {
            DelayProfile entity = list.get(i);
            checkDelay(i, entity, new OnPingListener() {
                @Override
                public void success(int i, long p) {
                    onPingListener.success(i, p);
                    // Passing this keeps the same wrapper listener, so the loop for this index
                    // continues after every success or failure.
                    delayFiveSecondAndCheckDelay(i, entity, this);
                }

                @Override
                public void fail(int i, Throwable throwable) {
                    onPingListener.fail(i, throwable);
                    delayFiveSecondAndCheckDelay(i, entity, this);
                }
            });
        }
    }

    private static void delayFiveSecondAndCheckDelay(int i, DelayProfile profile, OnPingListener listener) {
        Disposable d = Observable.timer(timeOut, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    checkDelay(i, profile, listener);
                }, e -> {
                    listener.fail(i, e);
                    e.printStackTrace();
                });
        // Subscriptions that already finished are removed before the new one is added, so the list
        // does not grow with each round.
        for (Iterator<Disposable> it = childDisposables.iterator(); it.hasNext(); ) {
            if (it.next().isDisposed()) it.remove();
        }
        childDisposables.add(d);
    }

    private static void checkDelay(int i, DelayProfile profile, OnPingListener listener) {
        Disposable disposable = Observable
                .create(emitter -> {
                    InetSocketAddress address = new InetSocketAddress(profile.getProfile().getHost(),
                            profile.getProfile().getRemotePort());
                    Socket sock = new Socket();
                    // Timing starts just before connect, so total is the wall-clock connect time:
                    // starting at 1000 ms and returning at 1045 ms gives 45.
                    long start = System.currentTimeMillis();
                    try {
                        sock.connect(address, (int) timeOut);
                    } catch (Exception e) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        } else {
                            Log.e(TAG, emitter.isDisposed() + "");
                        }
                    }
                    long total = System.currentTimeMillis() - start;
                    sock.close();
                    emitter.onNext(total);
                    emitter.onComplete();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(o -> {
                    Log.e("total", o.toString());
                    listener.success(i, (long) o);
                }, throwable -> {
                    Log.e("total", throwable.getMessage());
                    listener.fail(i, throwable);
                });
        childDisposables.add(disposable);
    }

    /**
     * Disposing the pending timers and probes means their callbacks never run, so no further
     * checkDelay rounds get scheduled.
     */
    public static void clearPing() {
        for (int i = 0; i < childDisposables.size(); i++) {
            childDisposables.get(i).dispose();
        }
        childDisposables.clear();
    }

    public interface OnPingListener {
        public void success(int position, long ping);

        public void fail(int position, Throwable throwable);
    }
}
