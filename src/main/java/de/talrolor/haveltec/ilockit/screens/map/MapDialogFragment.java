/*
 * Shows a dialog with a map and one marker. The marker sits at coordinates passed through
 * newInstance, or, when the fragment has no arguments, at the position loaded from
 * SharedPreferencesManager. onCreateView inflates the layout, starts the MapView and requests the
 * map asynchronously. onMapReady later places the marker and animates the camera to it. The
 * fragment forwards its lifecycle callbacks to the MapView, as that view requires. When the host
 * is HomeActivity, closing the dialog and destroying the fragment both re-enable item.
 */
package de.talrolor.haveltec.ilockit.screens.map;

import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class MapDialogFragment extends DialogFragment implements OnMapReadyCallback{
    private static final String LOG_TAG = MapDialogFragment.class.getName();
    private GoogleMap googleMap;
    private MapView mapView;
    private SharedPreferencesManager sharedPreferencesManager;

    public MapDialogFragment() {
    }

    /**
     * Stores the coordinates as fragment arguments, which survive the fragment being recreated.
     * The keys are read back in latitude-then-longitude order by onMapReady.
     */
    public static MapDialogFragment newInstance (double longitude, double latitude) {
        MapDialogFragment mapDialogFragment = new MapDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putDouble("MAP_DIALOG_LONGITUDE", longitude);
        bundle.putDouble("MAP_DIALOG_LATITUDE", latitude);
        mapDialogFragment.setArguments(bundle);
        return mapDialogFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_map, container, false);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);        // Entfernt Abdunkelung des Hintergrunds
        // Assigned before getMapAsync, so the no-arguments branch in onMapReady can use it.
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        ImageView ivClose = view.findViewById(R.id.dialog_fragment_map_close_iv);
        mapView = view.findViewById(R.id.dialog_fragment_map_mv);
        // MapView must receive onCreate, with the saved state, before the resume, pause, destroy
        // and low-memory calls forwarded below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        try {
            // Any exception from MapsInitializer is only printed, and the dialog still opens.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside HomeActivity the dialog is only dismissed. Inside it, item is re-enabled
                // first; a NullPointerException or AndroidRuntimeException there is only printed,
                // and dismissal still happens.
                if(getActivity() instanceof HomeActivity) {
                    try {
                        ((HomeActivity)getActivity()).item.setEnabled(true);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (AndroidRuntimeException e) {
                        e.printStackTrace();
                    }
                    getDialog().dismiss();
                } else {
                    getDialog().dismiss();
                }
            }
        });
        return view;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        Log.d(LOG_TAG, "onMapReady: ");
        this.googleMap = googleMap;
        // Removes anything drawn by an earlier ready callback before the new marker is added.
        googleMap.clear();
        CameraPosition cameraPosition;

        if(getArguments() !=null) {
            // LatLng takes latitude first, while newInstance takes longitude first. For example,
            // newInstance(13.4, 52.5) puts the marker at latitude 52.5, longitude 13.4.
            // defaultMarker(30F) sets the marker hue to 30 degrees.
            MarkerOptions markerOptionsFromHistory = new MarkerOptions()
                    .position(new LatLng(getArguments().getDouble("MAP_DIALOG_LATITUDE"), getArguments().getDouble("MAP_DIALOG_LONGITUDE")))
                    .icon(BitmapDescriptorFactory.defaultMarker(30F));
            googleMap.addMarker(markerOptionsFromHistory);
            // Centers the camera on the same point as the marker, at zoom level 15.
            cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(getArguments().getDouble("MAP_DIALOG_LATITUDE"),
                            getArguments().getDouble("MAP_DIALOG_LONGITUDE")))
                    .zoom(15).build();
        } else {
            // Without arguments, loadGPS supplies the position. It is read twice: once for the
            // marker and once for the camera target.
            MarkerOptions markerOptions = new MarkerOptions().position(sharedPreferencesManager.loadGPS())
                    .icon(BitmapDescriptorFactory.defaultMarker(30F));
            googleMap.addMarker(markerOptions);
            cameraPosition = new CameraPosition.Builder()
                    .target(sharedPreferencesManager.loadGPS()).zoom(15).build();
        }

        // animateCamera moves the camera gradually to the new position instead of jumping there.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);        // Entfernt Abdunkelung des Hintergrunds
        // Forwarded after super.onResume so the map resumes together with the fragment.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After the MapView is destroyed, item on HomeActivity is re-enabled again. This covers
        // every way the fragment is destroyed, not only the close icon; a null item only prints
        // the exception.
        mapView.onDestroy();
        if(getActivity() instanceof HomeActivity) {
            try {
                ((HomeActivity)getActivity()).item.setEnabled(true);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded so the MapView also receives the low-memory notice.
        mapView.onLowMemory();
    }
}
