/*
 * Builds a scrolling form in code and seeds the spinner, the switch boxes and the scratch pad from
 * Storage. On Start it writes those three back and returns every value as extras with RESULT_OK.
 * Dev site, legacy billing, the test-suite box and the JSON field start at fixed defaults on each
 * run. The server index picks a name and an address from two parallel string arrays.
 */
package com.taldevik.acecasino;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The admin build's start screen: picks the server and the debug options, keeps them through
 * Storage's admin helpers, and answers Main with them as extras.
 */
public class AdminScreenActivity extends AppCompatActivity
{
    /** The switches, in the order of the SA_BOOLEAN_OPTIONS_ARRAY extra. */
    public enum AdminScreenData { CACHE_SWITCH, DEBUG_SWITCH, LOCK_BUNDLE_SWITCH, USE_1X_ASSETS_SWITCH }

    /**
     * Indexed by AdminScreenData ordinal, so its length and order must match the enum; a new
     * constant without a label makes onCreate throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] SWITCH_LABELS = { "Clear cache", "Debug info", "Lock bundle", "Use 1x assets" };

    /**
     * Holds one box per enum constant; onCreate fills it before start can read it.
     */
    private final CheckBox[] mSwitches = new CheckBox[ AdminScreenData.values().length ];
    private Spinner mServer;
    private CheckBox mDevSite, mLegacyBilling, mIronSourceTestSuite;
    private EditText mJsonOptions, mScratchPad;

    @Override protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        LinearLayout layout = new LinearLayout( this );
        layout.setOrientation( LinearLayout.VERTICAL );

        mServer = new Spinner( this );
        mServer.setAdapter( new ArrayAdapter<>( this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray( R.array.admin_server_names ) ) );
        // Restores the position that start stored from getSelectedItemPosition.
        mServer.setSelection( Storage.getAdminServerIndex( this ) );
        layout.addView( mServer );

        mDevSite = addCheckBox( layout, "Dev site", false );
        boolean[] saved = Storage.getAdminToggleValues( this );
        for ( AdminScreenData data : AdminScreenData.values() )
        {
            int i = data.ordinal();
            // A stored array that is null or shorter than the enum leaves the extra boxes
            // unchecked; for example, two saved values for four switches can check only the first
            // two.
            mSwitches[i] = addCheckBox( layout, SWITCH_LABELS[i], saved != null && i < saved.length && saved[i] );
        }
        mLegacyBilling = addCheckBox( layout, "Legacy billing", false );
        mIronSourceTestSuite = addCheckBox( layout, "ironSource test suite", false );

        mJsonOptions = addEditText( layout, "JSON options", "{}" );
        // The scratch pad is prefilled from Storage, while the JSON field starts at an empty
        // object every time.
        mScratchPad = addEditText( layout, "Scratch pad", Storage.getAdminScratchPadName( this ) );

        Button start = new Button( this );
        start.setText( "Start" );
        start.setOnClickListener( v -> start() );
        layout.addView( start );

        ScrollView scroll = new ScrollView( this );
        scroll.addView( layout );
        setContentView( scroll );
    }

    private CheckBox addCheckBox( LinearLayout layout, String label, boolean checked )
    {
        CheckBox box = new CheckBox( this );
        box.setText( label );
        box.setChecked( checked );
        layout.addView( box );
        return box;
    }

    private EditText addEditText( LinearLayout layout, String hint, String text )
    {
        EditText edit = new EditText( this );
        edit.setHint( hint );
        edit.setText( text );
        layout.addView( edit );
        return edit;
    }

    private void start()
    {
        int server = mServer.getSelectedItemPosition();
        boolean[] options = new boolean[ mSwitches.length ];
        // The options follow enum order, which is the order the SA_BOOLEAN_OPTIONS_ARRAY extra
        // promises its reader.
        for ( int i = 0; i < options.length; i++ ) options[i] = mSwitches[i].isChecked();
        String scratchPad = mScratchPad.getText().toString();

        Storage.setAdminServerIndex( this, server );
        Storage.setAdminToggleValues( this, options );
        Storage.setAdminScratchPadName( this, scratchPad );

        Intent data = new Intent();
        // Name and address are read at the same position from two resource arrays, so those arrays
        // must stay parallel; for example, position 2 picks the third name and the third address.
        data.putExtra( "SA_SERVER_NAME", getResources().getStringArray( R.array.admin_server_names )[ server ] );
        data.putExtra( "SA_SERVER_ADDR", getResources().getStringArray( R.array.admin_server_addresses )[ server ] );
        data.putExtra( "SA_DEV_SITE", mDevSite.isChecked() );
        data.putExtra( "SA_BOOLEAN_OPTIONS_ARRAY", options );
        data.putExtra( "SA_JSON_OPTIONS", mJsonOptions.getText().toString() );
        data.putExtra( "SA_SCRATCH_PAD", scratchPad );
        data.putExtra( "GOOGLE_BILLING_LEGACY", mLegacyBilling.isChecked() );
        data.putExtra( "SHOW_IRONSOURCE_TESTSUITE", mIronSourceTestSuite.isChecked() );
        setResult( RESULT_OK, data );
        finish();
    }
}
