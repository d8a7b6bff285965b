/*
 * Shows station names in a single-choice ListView whose rows line up with the shown list, so a
 * tapped position indexes straight into it. refresh rebuilds both from RadioManager by the current
 * ListState: every station for ALL, the liked ones for LIKE. The state button toggles the state
 * and rebuilds. loadRadio checks the row whose fav key matches a station. refresh and loadRadio
 * need onCreateView to have run and the host to be MainActivity.
 */
package hu.welvirel.onlineradioapplication.activity.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.activity.MainActivity;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.ListState;
import hu.welvirel.onlineradioapplication.model.RadioStation;

import java.util.ArrayList;
import java.util.List;

/**
 * The station list: every station (ALL) or the liked ones (LIKE); a tap plays the station.
 */
public class ListFragment extends Fragment {

    private ListState listState = ListState.ALL;
    /**
     * Kept in the same order as the adapter rows; without it a row position could not be turned
     * back into a station.
     */
    private final List<RadioStation> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView list;
    private Button stateButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        list = view.findViewById(R.id.stationList);
        stateButton = view.findViewById(R.id.listStateButton);
        // Single-choice mode keeps at most one row checked, so checking the actual station
        // unchecks the previous one.
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, item, position, id) -> ((MainActivity) getActivity()).playStation(shown.get(position)));
        stateButton.setOnClickListener(v -> {
            // Flips ALL to LIKE and LIKE to ALL, then rebuilds the list for the new state.
            listState = listState == ListState.ALL ? ListState.LIKE : ListState.ALL;
            refresh();
        });
        return view;
    }

    public ListState getListState() {
        return listState;
    }

    /**
     * Shows the list of the current state, with the actual station checked.
     */
    public void refresh() {
        RadioManager radioManager = ((MainActivity) getActivity()).getRadioManager();
        stateButton.setText(listState.name());
        shown.clear();
        // The liked list is rebuilt from preferences on every refresh, so likes made elsewhere
        // appear here.
        shown.addAll(listState == ListState.LIKE ? radioManager.getLikedStations() : radioManager.getRadioStationList());
        adapter.clear();
        for (RadioStation station : shown) {
            adapter.add(station.getR_name());
        }
        // Re-marks the actual station at its position in the new list; if it is not in the list,
        // no row is checked by this step.
        RadioStation actual = radioManager.getActualStation();
        if (actual != null) {
            loadRadio(actual, false);
        }
    }

    /**
     * Shows the station as the selected one; scroll brings it into view.
     */
    public void loadRadio(RadioStation station, boolean scroll) {
        for (int i = 0; i < shown.size(); i++) {
            // Matches by fav key rather than by object, because the liked list can hold other
            // instances of the same station. If several rows share a key, each is checked in turn
            // and the last one stays checked.
            if (shown.get(i).getFavKey().equals(station.getFavKey())) {
                list.setItemChecked(i, true);
                if (scroll) {
                    list.setSelection(i);
                }
            }
        }
    }
}
