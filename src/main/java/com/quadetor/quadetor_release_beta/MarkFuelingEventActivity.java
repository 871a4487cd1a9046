/*
 * Lets the user set the fuel price per unit with three 0–9 pickers for dollars, tenths and
 * hundredths. onCreate sizes the views from the screen and shows the local currency symbol, then
 * show() splits the stored AppConfig price into the pickers' starting digits. Listeners keep each
 * label equal to its picker, and the bottom button adds the digits into one price, saves it to
 * AppConfig and closes the screen.
 */
package com.quadetor.quadetor_release_beta;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class MarkFuelingEventActivity extends Activity{

    View 	fuelEventRL1;
    TextView fuelTopLabel;
    TextView fuelCostLabelDollar;
    TextView fuelCostLabelTens;
    TextView fuelCostLabelHundreds;
    TextView symbolLabel;
    TextView fuelBottomButton;

    /**
     * Currency formatter for the default locale; it supplies the symbol in the label and the text
     * of the confirmation.
     */
    NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.getDefault());
    /**
     * Plain number formatter; show() fixes it to exactly two fraction digits so the digits of the
     * price can be read by position.
     */
    NumberFormat nf = NumberFormat.getInstance();

    AppConfig mAppConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.fueling_event);
        mAppConfig = AppConfig.getInstance(this);
        fuelEventRL1 =			findViewById(R.id.fuelEventRL1);
        fuelTopLabel =			(TextView)findViewById(R.id.FuelTopLabel);
        fuelCostLabelDollar = 	(TextView)findViewById(R.id.FuelCostLabelDollar);
        fuelCostLabelTens = 	(TextView)findViewById(R.id.FuelCostLabelTens);
        fuelCostLabelHundreds = (TextView)findViewById(R.id.FuelCostLabelHundreds);
        symbolLabel = 			(TextView)findViewById(R.id.DollarSign);
        fuelBottomButton =		(TextView)findViewById(R.id.FuelBottomButton);
        // No other result is set in this class, so the caller gets RESULT_CANCELED even after a
        // price is saved; the new price is passed on only by storing it in AppConfig.
        setResult(Activity.RESULT_CANCELED);

        Display display = getWindowManager().getDefaultDisplay();
        Point point 	= new Point();
        display.getSize(point);
        // The screen is split into 24ths: a 1080x1920 display gives wratio 45 and hratio 80, so
        // the panel is 80*16 = 1280 px tall and 45*22 = 990 px wide.
        int wratio = point.x/24;
        int hratio = point.y/24;

        fuelEventRL1.getLayoutParams().height 				= hratio*16;
        fuelEventRL1.getLayoutParams().width 				= wratio*22;
        // Each digit label is a fifth of the screen width, 216 px on a 1080 px screen; show()
        // later overwrites these widths.
        fuelCostLabelDollar.getLayoutParams().width 			= point.x/5;
        fuelCostLabelTens.getLayoutParams().width 			= point.x/5;
        fuelCostLabelHundreds.getLayoutParams().width 		= point.x/5;
        fuelCostLabelDollar.getLayoutParams().height 		= hratio*3;
        fuelCostLabelTens.getLayoutParams().height			= (int)(hratio*2.5);
        fuelCostLabelHundreds.getLayoutParams().height  		= (int)(hratio*2.5);
        symbolLabel.getLayoutParams().height 				= hratio*3;

        // The symbol comes from the default locale's currency, so it is "$" for a US locale.
        Currency currency   = cf.getCurrency();
        String symbol 		= currency.getSymbol();
        symbolLabel.setText(symbol);
        fuelTopLabel.setText("FUEL COST");
        show();

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        MainSectionFragment.iconMarkFuel.setAlpha(.99f);
        transitionOut();
    }

    @Override
    public void onBackPressed(){
        transitionOut();
    }

    /**
     * finish() also sets the same animation pair, so the exit animation is the same whichever path
     * closes the screen.
     */
    private void transitionOut(){
        this.finish();
        overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void show() {

        final NumberPicker fnp 	= (NumberPicker)findViewById(R.id.fuelnumberPicker_1);
        final NumberPicker tensnp= (NumberPicker)findViewById(R.id.fuelnumberPicker_2);
        final NumberPicker csnp = (NumberPicker)findViewById(R.id.fuelnumberPicker_3);

        fuelCostLabelDollar = (TextView)findViewById(R.id.FuelCostLabelDollar);
        fuelCostLabelTens = (TextView)findViewById(R.id.FuelCostLabelTens);
        fuelCostLabelHundreds = (TextView)findViewById(R.id.FuelCostLabelHundreds);

        // These sizes use the system display metrics, not the window display read in onCreate, and
        // they replace the label widths set there.
        Resources resources = Resources.getSystem();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        fnp.getLayoutParams().width =								width/5;
        // Each picker is about two sevenths of the screen height: 1920 / 3.5 gives 548 px.
        fnp.getLayoutParams().height =							(int)(height/3.5);
        tensnp.getLayoutParams().width =							width/5;
        tensnp.getLayoutParams().height =						(int)(height/3.5);
        csnp.getLayoutParams().width = 							width/5;
        csnp.getLayoutParams().height = 						(int)(height/3.5);

        fuelCostLabelDollar.getLayoutParams().width = width/5;
        fuelCostLabelTens.getLayoutParams().width = width/5;
        fuelCostLabelHundreds.getLayoutParams().width = width/5;

        // A stored price of zero or less is saved back as 0.10, so the pickers then start at 0, 1,
        // 0.
        if(mAppConfig.getFuelPrice() <= 0.0f){
            mAppConfig.setFuelPrice(0.10f);
        }

        // Setting both limits to 2 turns 3.5f into "3.50" and 0.1f into "0.10", which puts the
        // tenths digit at index 2 and the hundredths digit at index 3.
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);

        String fuelpriceString= nf.format(mAppConfig.getFuelPrice());

        // Digits of the formatted price "D.TC": dollars, tenths, hundredths
        int place1 = 0;
        // Index 1 is the decimal separator and is skipped. Any character that is not a digit makes
        // parseInt throw, and that place stays 0; "3.49" gives 3, 4 and 9.
        try {
            place1 = Integer.parseInt(Character.toString(fuelpriceString.charAt(0)));
        } catch (NumberFormatException nfe){
            place1 = 0;
        }
        int place2 = 0;
        try {
            place2 = Integer.parseInt(Character.toString(fuelpriceString.charAt(2)));
        } catch (NumberFormatException nfe){
            place2 = 0;
        }
        int place3 = 0;
        try {
            place3 = Integer.parseInt(Character.toString(fuelpriceString.charAt(3)));
        } catch (NumberFormatException nfe){
            place3 = 0;
        }

        // Each picker spans 0–9, so the price set here runs from 0.00 to 9.99.
        fnp.setMaxValue(9);
        tensnp.setMaxValue(9);
        csnp.setMaxValue(9);
        fnp.setMinValue(0);
        tensnp.setMinValue(0);
        csnp.setMinValue(0);
        fnp.setValue(place1);
        tensnp.setValue(place2);
        csnp.setValue(place3);

        // Labels start from the picker values; the listeners below then copy each new value into
        // the label of the same place.
        fuelCostLabelDollar.setText(""+fnp.getValue());
        fuelCostLabelTens.setText(""+tensnp.getValue());
        fuelCostLabelHundreds.setText(""+csnp.getValue());

        fnp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fuelCostLabelDollar.setText(""+newVal);
            }
        });

        tensnp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fuelCostLabelTens.setText(""+newVal);
            }
        });

        csnp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fuelCostLabelHundreds.setText(""+newVal);
            }
        });

        fuelBottomButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Digits 3, 4 and 9 give 3 + 0.4 + 0.09 = 3.49. The price is stored as a float, so
                // AppConfig holds the nearest float value, while cf.format rounds it to the
                // currency's digits for display.
                double new_tens = tensnp.getValue()/10.0;
                double new_cens = csnp.getValue()/100.0;
                double  new_price = fnp.getValue() + new_tens + new_cens;
                mAppConfig.setFuelPrice((float) new_price);
                fuelBottomButton.setText("Price Set at: "+cf.format(new_price));
                mAppConfig.setFuelPrice((float) new_price);
                transitionOut();
            }
        });

    }
}
