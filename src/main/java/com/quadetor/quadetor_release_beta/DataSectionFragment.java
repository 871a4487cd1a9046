/*
 * Shows a screen of five text-view buttons that open the calendar, budget and trip summary
 * screens. onCreateView inflates the layout, onViewCreated looks up the buttons and sizes each to
 * an eighth of the display height, and onResume, which the lifecycle runs after those, sets their
 * fading, visibility and click listeners. The button fields are shared by all of these steps, so
 * onResume relies on onViewCreated having filled them. A click brings the chosen button forward by
 * dimming the rest before it starts the next activity.
 */
package com.quadetor.quadetor_release_beta;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The data section fragment contains the data view select buttons

public class DataSectionFragment extends Fragment {
    TextView CalendarBtn;
    TextView BudgetBtn;
    TextView TroubleCodeBtn;
    TextView TripSummaryBtn;
    TextView PlaceholderBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(
                R.layout.fragment_dataview_select, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get buttons after view is created
        CalendarBtn = (TextView) getView().findViewById(R.id.calendar);
        BudgetBtn = (TextView) getView().findViewById(R.id.budget);
        TroubleCodeBtn = (TextView) getView().findViewById(R.id.trouble);
        TripSummaryBtn = (TextView) getView().findViewById(R.id.Trip_Summary);
        PlaceholderBtn = (TextView) getView().findViewById(R.id.placeholder);

        // get display size from activity to resize buttons
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Integer division splits the screen height into 24 bands and each button takes three, an
        // eighth of the screen; a 1920-pixel display gives 80 per band and 240 per button, while
        // 1000 pixels gives 41 and 123, dropping the remainder.
        int hratio = size.y / 24;
        CalendarBtn.getLayoutParams().height = hratio * 3;
        BudgetBtn.getLayoutParams().height = hratio * 3;
        TroubleCodeBtn.getLayoutParams().height = hratio * 3;
        TripSummaryBtn.getLayoutParams().height = hratio * 3;
        PlaceholderBtn.getLayoutParams().height = hratio * 3;

    }

    public void onResume() {
        super.onResume();

        // initialize buttons
        CalendarBtn.setAlpha((float) 0.7);
        BudgetBtn.setAlpha((float) 0.7);
        TripSummaryBtn.setAlpha((float) 0.7);
        // hide some buttons until they are needed
        TroubleCodeBtn.setVisibility(View.GONE);
        TripSummaryBtn.setVisibility(View.VISIBLE);
        PlaceholderBtn.setVisibility(View.GONE);

        // set onClick lister for calendar button
        CalendarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initialize buttons
                CalendarBtn.setAlpha((float) 1);
                BudgetBtn.setAlpha((float) 0.1);
                TroubleCodeBtn.setAlpha((float) 0.1);
                TripSummaryBtn.setAlpha((float) 0.1);
                PlaceholderBtn.setAlpha((float) 0.1);
                // open calendar activity
                Intent intent = new Intent(getActivity(), CalendarViewActivity.class);
                startActivity(intent);
            }
        });

        // set onClick lister for budget button
        BudgetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initialize buttons
                CalendarBtn.setAlpha((float) 0.1);
                BudgetBtn.setAlpha((float) 1);
                TroubleCodeBtn.setAlpha((float) 0.1);
                TripSummaryBtn.setAlpha((float) 0.1);
                PlaceholderBtn.setAlpha((float) 0.1);
                // open budget activity
                Intent intent = new Intent(getActivity(), BudgetViewActivity.class);
                startActivity(intent);
            }
        });

        // set onClick lister for trouble code button
        TroubleCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initialize buttons
                CalendarBtn.setAlpha((float) 0.7);
                BudgetBtn.setAlpha((float) 0.1);
                TroubleCodeBtn.setAlpha((float) 0.1);
                TripSummaryBtn.setAlpha((float) 0.1);
                PlaceholderBtn.setAlpha((float) 0.1);
            }
        });

        // set onClick lister for trip summary button
        TripSummaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initialize buttons
                CalendarBtn.setAlpha((float) 0.7);
                BudgetBtn.setAlpha((float) 0.1);
                TroubleCodeBtn.setAlpha((float) 0.1);
                TripSummaryBtn.setAlpha((float) 0.1);
                PlaceholderBtn.setAlpha((float) 0.1);
                // open trips summary activity
                Intent intent = new Intent(getActivity(), TripsSummaryActivity.class);
                startActivity(intent);
            }
        });

        // set onClick lister for placeholder button
        PlaceholderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //initialize buttons
                CalendarBtn.setAlpha((float) 0.7);
                BudgetBtn.setAlpha((float) 0.1);
                TroubleCodeBtn.setAlpha((float) 0.1);
                TripSummaryBtn.setAlpha((float) 0.1);
                PlaceholderBtn.setAlpha((float) 0.1);
            }
        });

    }

}
