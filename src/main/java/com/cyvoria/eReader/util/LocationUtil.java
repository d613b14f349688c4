/*
 * Holds one shared LocationUtil for permission requests and one-shot current-location fetches
 * through the fused location provider. Callers register a permission launcher from a Fragment,
 * call startLocationService to create the client, then call fetchCurrentLocation. That fetch posts
 * a NotifyGPSLocationDoneEvent on the bus from the main thread, carrying the fix (or null) plus
 * the srcPage and actionType it was given. The last non-null fix is kept for showLocation. Every
 * permission check accepts either fine or coarse access.
 */
package com.cyvoria.eReader.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cyvoria.eReader.util.events.ActionEvent.NotifyGPSLocationDoneEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

public class LocationUtil {
    public static int REQUESTCODE_ASK_PERMISSION_LOCATION_DEFAULT = 1111;
    public static int REQUESTCODE_ASK_PERMISSION_LOCATION_LBSBUTTON = 1112;
    public static int REQUESTCODE_ASK_PERMISSION_LOCATION_LBSQRCODE = 1113;
    public static int REQUESTCODE_ASK_PERMISSION_LOCATION_WORLD_BOOK_DAY = 1114;
    public static int REQUESTCODE_ASK_PERMISSION_LOCATION_EDUBUTTON = 1115;

    private static final String TAG = "LocationUtil";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile LocationUtil uniqueInstance;

    private Location location = null;
    private FusedLocationProviderClient fusedLocationClient;

    private LocationUtil() {}

    public static LocationUtil getInstance() {
        if (uniqueInstance == null) {
            synchronized (LocationUtil.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new LocationUtil();
                }
            }
        }
        return uniqueInstance;
    }

    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }

    /**
     * registerForActivityResult must be called before the fragment reaches STARTED, typically in
     * onCreate or as a field initialiser, or it throws.
     */
    public ActivityResultLauncher<String[]> registerPermissionLauncher(
            Fragment fragment,
            PermissionCallback callback
    ) {
        return fragment.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> {
                    // 獲取權限結果
                    Boolean fineLocationGranted = permissions.getOrDefault(
                            Manifest.permission.ACCESS_FINE_LOCATION, false);
                    Boolean coarseLocationGranted = permissions.getOrDefault(
                            Manifest.permission.ACCESS_COARSE_LOCATION, false);

                    if (Boolean.TRUE.equals(fineLocationGranted) ||
                            Boolean.TRUE.equals(coarseLocationGranted)) {
                        // 權限已允許
                        if (callback != null) {
                            callback.onGranted();
                        }
                    } else {
                        // 權限已拒絕
                        if (callback != null) {
                            callback.onDenied();
                        }
                    }
                }
        );
    }

    private void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Returns the last successful fix, or null before the first one arrives.
     */
    public Location showLocation() {
        return location;
    }

    public void startLocationService(Context context) {
        // Must run before fetchCurrentLocation, which uses this client without checking it for
        // null.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public boolean fetchCurrentLocation(Context context, String srcPage, int actionType) {
        // When neither permission is held, this returns false and posts no event.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // The token is never cancelled here, so each request runs until the provider answers.
        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

        // The answer comes asynchronously, so returning true means only that the request started,
        // not that a fix was found.
        fusedLocationClient.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY, // 精度模式
                cancellationTokenSource.getToken()
        ).addOnSuccessListener(location -> {
            // 將結果切換回主線程處理
            new Handler(Looper.getMainLooper()).post(() -> {
                if (location != null) {
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();

                    Log.d(TAG, "定位成功 -> 緯度: " + lat + ", 經度: " + lng);
                    // Only non-null fixes are stored, so a null answer leaves the previous
                    // location in place.
                    this.setLocation(location);

                    // wait for location get, than call Event
                    NotifyGPSLocationDoneEvent notifyGPSLocationDoneEvent =
                            new NotifyGPSLocationDoneEvent(location, srcPage, actionType);
                    BusProvider.getInstance().post(notifyGPSLocationDoneEvent);

                } else {
                    // A null fix still posts the event, with a null location, so listeners get a reply.
                    Log.w(TAG, "位置獲取為空，可能是裝置剛開機或定位服務剛啟動");
                    BusProvider.getInstance().post(
                            new NotifyGPSLocationDoneEvent(location, srcPage, actionType));
                }
            });
        });
        return true;
    }

    public boolean isLocationEnabled(Context context) {
        android.location.LocationManager locationManager =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager is reported as location being off.
        if (locationManager == null) return false;

        // Either GPS or network location being enabled is enough.
        boolean gpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);

        return gpsEnabled || networkEnabled;
    }

    public boolean checkLocationPermissions(Context context) {
        int permission_granted = PackageManager.PERMISSION_GRANTED;
        int fineLocationPermission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission =
                 ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Either fine or coarse access is enough, as in the launcher callback above.
        return fineLocationPermission == permission_granted ||
                coarseLocationPermission == permission_granted;
    }
}
