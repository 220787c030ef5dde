/*
 * Builds and drives an overlay of control bars for a video viewer: an option bar, a relay bar of
 * sixteen numbered buttons, a talk bar, a playback bar, and PTZ controls made of a joystick, a
 * preset spinner and either side panels or bottom button columns. initLayout must run once before
 * any other public method, because the setters and visibility checks use views that only
 * initLayout creates. onClick and onTouch route clicks and touches by view id, turn them into byte
 * arrays or plain notices, and hand them to observers by event code through notifyObserver. The
 * joystick reports back through update. The shared fields utcMode, ptzPos, playMode and playStep
 * shape the bytes that are sent.
 */
package tw.com.ixvatia.androidviewer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import tw.com.ixvatia.common.CObserverContainer;
import tw.com.ixvatia.common.IObservable;
import tw.com.ixvatia.common.IObserver;
import tw.com.ixvatia.dvr.DataHeader;

/**
 * Acts as an observable for whatever hosts it and as an observer of its own joystick. Views added
 * to this FrameLayout are stacked, so each bar's container spans the toolbar, and containers added
 * later are drawn over earlier ones.
 */
public class CHMDVRToolBar extends FrameLayout implements
        View.OnClickListener,
        View.OnTouchListener,
        IObservable,
        IObserver {

    /**
     * Holds CObserverContainer entries, each pairing an observer with one event code. Within this
     * class it is used only through the synchronized add, remove, clear and notify methods.
     */
    protected          ArrayList observers        = new ArrayList();    // content = new CObserverContainer
    RelativeLayout     relayBarContainer          = null;
    /**
     * The relay bar is shown and hidden through this scroll view rather than its container, and
     * isRelayBarVisible reads this view.
     */
    private HorizontalScrollView relayBarScroll   = null;
    private LinearLayout         relayBarLayout   = null;

    /**
     * Unlike the other bars, the talk bar is shown and hidden through its container, which is what
     * isTalkBarVisible checks.
     */
    private RelativeLayout    talkBarContainer  = null;
    private LinearLayout      talkBarLayout     = null;

    RelativeLayout     playbackContainer        = null;
    /**
     * Playback visibility is switched on this scroll view by startPlayback, the stop button and
     * toggleMenu.
     */
    private HorizontalScrollView playbackScroll = null;
    private LinearLayout         playbackLayout = null;

    RelativeLayout optionBarContainer   = null;
    /**
     * updateOptionBarVisibility switches this scroll view, and the exclusivity rule there applies
     * only to it.
     */
    private HorizontalScrollView optionBarScroll   = null;
    private LinearLayout         optionBarLayout   = null;
    RelativeLayout verticalPanelContainer = null;
    /**
     * The vertical and lens side panels are shown only in layout mode 2 and are hidden whenever
     * the joystick is hidden.
     */
    private ScrollView        verticalPanelScroll   = null;
    private LinearLayout      verticalPanelLayout   = null;
    RelativeLayout lensPanelContainer     = null;
    private ScrollView        lensPanelScroll       = null;
    private LinearLayout      lensPanelLayout       = null;

    /**
     * View ids on these buttons drive the onClick and onTouch switches. lensPanelButtons share ids
     * 16 to 21 with lensButtons, and verticalPanelButtons share ids 9 to 15 with moveButtons, so
     * each pair triggers the same actions whichever layout is showing.
     */
    ImageButton[] optionButtons        = null;
    ImageButton[] verticalPanelButtons = null;
    ImageButton[] lensPanelButtons     = null;
    ImageButton[] playbackButtons      = null;
    ImageButton[] talkButtons          = null;
    /**
     * Relay bar buttons carry ids 33 to 48, so id minus 33 gives the relay index 0 to 15.
     */
    Button[]      relayButtons         = null;
    ImageButton   exitButton           = null;

    /**
     * Holds the joystick and the bottom button columns. isJoystickVisible reports its visibility,
     * so it stands for PTZ mode being on as a whole.
     */
    RelativeLayout joystickContainer = null;
    CHMJoystick    joystick          = null;
    ImageButton[]  moveButtons       = null;
    ImageButton[]  lensButtons       = null;
    /**
     * These column layouts get ids 999, 1000 and 1003. initLayout uses 999 and 1000 as RIGHT_OF
     * anchors for the next column.
     */
    LinearLayout   moveLayoutLeft    = null;
    LinearLayout   moveLayoutMiddle  = null;
    LinearLayout   moveLayoutRight   = null;
    LinearLayout   lensLayoutLeft    = null;
    LinearLayout   lensLayoutRight   = null;

    /**
     * The spinner lets the user pick a preset number. Its selection is stored in ptzPos and goes
     * into every PTZ command.
     */
    RelativeLayout       spinnerContainer = null;
    ArrayAdapter         spinnerAdapter   = null;
    Spinner              presetSpinner    = null;

    /**
     * Sent as the last byte of PTZ movement and lens commands (1 or 0) and shown by the mode
     * button icon. setJoystickVisible(false) at the end of initLayout sets it to false, so the
     * initial true does not outlast setup.
     */
    private boolean utcMode    = true;

    /**
     * Set only by setModeFlags. The mode button toggles utcMode only when both flags are true.
     */
    private boolean ptzModeSupported  = false;
    private boolean utcModeSupported  = false;

    /**
     * Preset index chosen in the spinner, from 0 to 255, held as a byte. For example, position 200
     * is stored as -56, whose low eight bits still read 200. It is sent as byte 1 of PTZ commands.
     */
    private byte      ptzPos  = 0;
    /**
     * One flag per relay, index 0 to 15, all starting enabled. A false flag stops both the option
     * bar slot and the relay bar button from sending TBRC1.
     */
    private boolean[] relayEnabled = {
            true,true,true,true,
            true,true,true,true,
            true,true,true,true,
            true,true,true,true,
    };
    /**
     * True from startPlayback until the stop button. While true, toggleMenu switches the playback
     * bar instead of the option bar.
     */
    private Boolean playing  = false;
    /**
     * Values set in this class: 0 by button id 22, 1 by id 23, 2 when stopped (initially and after
     * id 24), 3 by id 25 or startPlayback, 4 by id 26, 5 by id 27. getPlaybackState maps these to
     * a state byte.
     */
    private int    playMode  = 2;
    /**
     * 0 when stopped and 1 after entering any mode. In modes 0 and 5, repeated presses of the same
     * button raise it by one up to 6.
     */
    private int    playStep  = 0;
    /**
     * Copied into timeLow of the DataHeader that the playback buttons build. The host must set it
     * before those buttons are used.
     */
    public int     channel   = 0;

    /**
     * The constructors only pass through to FrameLayout. No child views exist until initLayout
     * runs.
     */
    public CHMDVRToolBar(Context context ) {
        super( context );
    }

    public CHMDVRToolBar(Context context , AttributeSet attrs  ) {
        super( context, attrs );
    }

    public CHMDVRToolBar(Context context , AttributeSet attrs , int defStyleAttr  ) {
        super( context, attrs, defStyleAttr );
    }

    /**
     * Builds every bar from one base size: ptzBtnSize for the side panels and button columns, 1.3
     * times it for the relay, option and playback bars, and twice it for the talk bar. For
     * example, 80 gives 80, 104 and 160. The build order sets the stacking order in this
     * FrameLayout, with the joystick and spinner containers added last and so drawn on top.
     * Calling it a second time would add a second copy of every container.
     */
    public void initLayout( Context context , int ptzBtnSize ) {
        // The cast truncates. For example, 75 times 1.3 is 97.5, which becomes 97.
        int ptzBtnSizeBig  = ( int )(ptzBtnSize * 1.3 );

        buildRelayBar( context , ptzBtnSizeBig );
        buildOptionBar( context , ptzBtnSizeBig );
        buildVerticalPanel( context , ptzBtnSize );
        buildPtzLensPanel( context , ptzBtnSize );
        buildPlaybackBar( context , ptzBtnSizeBig );
        buildTalkBar( context , ptzBtnSize * 2 );
        // The move and lens columns must exist before the rules below attach them to
        // joystickContainer.
        buildPtzMovePanel( context , ptzBtnSize);
        buildPtzLensButtons( context , ptzBtnSize );

        // Joystick container
        joystickContainer = new RelativeLayout( context );
        joystick = new CHMJoystick( context );
        joystick.setImageResource( R.drawable.joystick );
        joystick.setBackgroundColor( Color.TRANSPARENT );
        joystick.setPadding( 2 , 2 , 2, 2 );
        joystick.setScaleType( ImageView.ScaleType.FIT_XY );

        RelativeLayout.LayoutParams lParam0 = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        this.addView( joystickContainer , lParam0 );

        // The joystick is a square 2.5 button widths wide, for example 200 pixels for ptzBtnSize
        // 80, placed at the bottom centre.
        int joystickSize = ( int )( ptzBtnSize * 2.5 );
        RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams( joystickSize, joystickSize );
        lParam.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM , RelativeLayout.TRUE );
        lParam.addRule( RelativeLayout.CENTER_HORIZONTAL   , RelativeLayout.TRUE );
        joystickContainer.addView(joystick, lParam);
        // Joystick events arrive in update under JOD1. finalize removes this same registration.
        joystick.addObserver( this , "JOD1" );

        // Like every other inset listener in this class, it pads the view from the root window's
        // system bars and reports the insets as consumed.
        ViewCompat.setOnApplyWindowInsetsListener( joystickContainer , ( v , insets ) -> {
            applyWindowInsets( v , 0 );
            return WindowInsetsCompat.CONSUMED;
        } );

        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        lParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT   , RelativeLayout.TRUE );
        lParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM , RelativeLayout.TRUE );
        // The first move column sits at the bottom left and serves as the anchor for the next two.
        joystickContainer.addView( moveLayoutLeft, lParams );

        RelativeLayout.LayoutParams lParams2 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        // 999 is moveLayoutLeft's id, so the middle column sits just right of the left column.
        // 1000, moveLayoutMiddle's id, then places moveLayoutRight after it.
        lParams2.addRule( RelativeLayout.RIGHT_OF, 999 );
        lParams2.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM , RelativeLayout.TRUE );
        joystickContainer.addView( moveLayoutMiddle, lParams2 );

        RelativeLayout.LayoutParams lParams3 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        lParams3.addRule( RelativeLayout.RIGHT_OF, 1000 );
        lParams3.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM , RelativeLayout.TRUE );
        joystickContainer.addView( moveLayoutRight, lParams3 );

        RelativeLayout.LayoutParams lParams5 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        // lensLayoutLeft, with id 1001, is pinned to the bottom right corner.
        lParams5.addRule( RelativeLayout.ALIGN_PARENT_RIGHT , RelativeLayout.TRUE );
        lParams5.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM , RelativeLayout.TRUE );
        joystickContainer.addView( lensLayoutLeft, lParams5 );

        RelativeLayout.LayoutParams lParams6 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        // 1001 is lensLayoutLeft's id, so lensLayoutRight sits to its left. On screen, the column
        // named left is therefore the rightmost one.
        lParams6.addRule( RelativeLayout.LEFT_OF, 1001 );
        lParams6.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM , RelativeLayout.TRUE );
        joystickContainer.addView( lensLayoutRight, lParams6 );

        spinnerContainer = new RelativeLayout( context );
        spinnerAdapter = new ArrayAdapter<String>( context, android.R.layout.simple_spinner_item );

        // assembly preset list to spinner
        for( int index = 0 ; index <= 255 ; index++ ) {
            spinnerAdapter.add( Integer.toString( index ) );
        }
        spinnerAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        presetSpinner = new Spinner( context );
        presetSpinner.setAdapter( spinnerAdapter );
        presetSpinner.setBackgroundResource( R.drawable.rc_mouse_btn );
        // Drop-down width in pixels, independent of ptzBtnSize.
        presetSpinner.setDropDownWidth( 200 );

        presetSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            public void onItemSelected( AdapterView<?> parent , View view, int pos, long id ) {
                // The position is stored unconverted. Values above 127 wrap to negative bytes but
                // keep their bit pattern.
                ptzPos = ( byte ) pos;
            }
            // With no selection, ptzPos keeps its last value.
            public void onNothingSelected( AdapterView<?> parent ) {

            }
        } );

        RelativeLayout.LayoutParams lParams4 = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        this.addView( spinnerContainer , lParams4 );

        RelativeLayout.LayoutParams sParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        sParams.addRule( RelativeLayout.CENTER_HORIZONTAL , RelativeLayout.TRUE);
        sParams.addRule( RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE );
        spinnerContainer.addView( presetSpinner , sParams );
        // The top padding of one button size lowers the spinner by that much below the top edge.
        spinnerContainer.setPadding( 5 , ptzBtnSize , 5, 5 );

        // Hiding PTZ here also hides the side panels and spinner, shows the option bar (no other
        // bar is visible yet) and sets utcMode to false.
        setJoystickVisible( false );
    }

    /**
     * Reads the root window's current system bar insets rather than the ones passed to the
     * listener, and turns them into padding on v, widening left and right by scrollPadding. For
     * example, insets of 0, 24, 0, 48 with scrollPadding 80 give padding 80, 24, 80, 48. Padding
     * is replaced each time, so repeated inset passes do not add up. It returns without change
     * when the view or its root insets are missing.
     */
    private void applyWindowInsets( View v , int scrollPadding ) {
        if( v == null ) {
            return ;
        }

        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets( v );

        if( insets == null ) {
            return ;
        }

        Insets windowInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        v.setPadding( windowInset.left + scrollPadding ,
                      windowInset.top ,
                      windowInset.right + scrollPadding ,
                      windowInset.bottom );
    }

    /**
     * Builds three square buttons of the doubled size in a bottom-centred row. Index 2 is added
     * first, so from left to right they are return (id 32), door lock (id 31) and talk (id 30).
     * Talk uses the touch listener so that press and release send separate notices; the other two
     * act on click.
     */
    private void buildTalkBar( Context context , int ptzBtnSize ) {
        talkBarContainer = new RelativeLayout( context );
        talkBarLayout    = new LinearLayout( context );
        talkButtons      = new ImageButton[3];

        talkBarLayout.setOrientation( LinearLayout.HORIZONTAL );

        talkButtons[ 2 ] = new ImageButton( context );
        talkButtons[ 2 ].setBackgroundColor( Color.TRANSPARENT );
        // Horizontal padding is one twentieth of the size, for example 8 pixels at 160.
        talkButtons[ 2 ].setPadding( ptzBtnSize/20, 0, ptzBtnSize/20, 0 );
        talkButtons[ 2 ].setScaleType( ImageView.ScaleType.FIT_XY );
        talkButtons[ 2 ].setImageResource( R.drawable.talk_return );
        talkButtons[ 2 ].setId( 32 );
        talkBarLayout.addView( talkButtons[ 2 ] , ptzBtnSize , ptzBtnSize );
        talkButtons[ 2 ].setOnClickListener( this );

        talkButtons[ 1 ] = new ImageButton( context );
        talkButtons[ 1 ].setBackgroundColor( Color.TRANSPARENT );
        talkButtons[ 1 ].setPadding( ptzBtnSize/20, 0, ptzBtnSize/20, 0 );
        talkButtons[ 1 ].setScaleType( ImageView.ScaleType.FIT_XY );
        talkButtons[ 1 ].setImageResource( R.drawable.door_lock_error );
        talkButtons[ 1 ].setId( 31 );
        talkBarLayout.addView( talkButtons[ 1 ] , ptzBtnSize , ptzBtnSize );
        talkButtons[ 1 ].setOnClickListener( this );

        talkButtons[ 0 ] = new ImageButton( context );
        talkButtons[ 0 ].setBackgroundColor( Color.TRANSPARENT );
        talkButtons[ 0 ].setPadding( ptzBtnSize/20, 0, ptzBtnSize/20, 0 );
        talkButtons[ 0 ].setScaleType( ImageView.ScaleType.FIT_XY );
        talkButtons[ 0 ].setImageResource( R.drawable.talkbtn );
        talkButtons[ 0 ].setId( 30 );
        talkBarLayout.addView( talkButtons[ 0 ] , ptzBtnSize , ptzBtnSize );
        // A touch listener rather than a click listener, so onTouch can report both holding and
        // letting go.
        talkButtons[ 0 ].setOnTouchListener( this);

        RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        this.addView( talkBarContainer , lParam );
        lParam = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        lParam.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM , RelativeLayout.TRUE );
        lParam.addRule( RelativeLayout.CENTER_HORIZONTAL , RelativeLayout.TRUE);
        talkBarContainer.addView( talkBarLayout , lParam );
        // The whole container starts hidden. setTalkBarVisible and isTalkBarVisible both work on
        // the container.
        talkBarContainer.setVisibility( View.GONE );

        ViewCompat.setOnApplyWindowInsetsListener( talkBarContainer , ( v , insets ) -> {
            applyWindowInsets( v , 0 );
            return WindowInsetsCompat.CONSUMED;
        } );
    }


    /**
     * On screen the row reads menu (id 29), snapshot (id 28), then ids 22 to 27 from
     * playbackButtons[0] to [5], so array index and position differ for the first two. All eight
     * act on click and are handled in onClick.
     */
    private void buildPlaybackBar( Context context , int ptzBtnSize ) {
        playbackContainer = new RelativeLayout( context );
        playbackScroll = new HorizontalScrollView( context );
        playbackLayout = new LinearLayout( context );
        playbackButtons = new ImageButton[8];

        playbackLayout.setOrientation( LinearLayout.HORIZONTAL );

        playbackButtons[ 7 ] = new ImageButton( context );
        playbackButtons[ 7 ].setBackgroundColor( Color.TRANSPARENT );
        playbackButtons[ 7 ].setPadding( 0, 0, 0, 0 );
        playbackButtons[ 7 ].setScaleType( ImageView.ScaleType.FIT_XY );
        playbackButtons[ 7 ].setImageResource( R.drawable.option_menu );
        playbackButtons[ 7 ].setId( 29 );
        playbackLayout.addView( playbackButtons[ 7 ] , ptzBtnSize , ptzBtnSize);
        playbackButtons[ 7 ].setOnClickListener( this);

        playbackButtons[ 6 ] = new ImageButton( context );
        playbackButtons[ 6 ].setBackgroundColor( Color.TRANSPARENT );
        playbackButtons[ 6 ].setPadding( 0, 0, 0, 0 );
        playbackButtons[ 6 ].setScaleType( ImageView.ScaleType.FIT_XY );
        playbackButtons[ 6 ].setImageResource( R.drawable.snapshotbtn );
        playbackButtons[ 6 ].setId( 28 );
        playbackLayout.addView( playbackButtons[ 6 ] , ptzBtnSize , ptzBtnSize);
        playbackButtons[ 6 ].setOnClickListener( this);

        playbackButtons[ 0 ] = new ImageButton( context );
        playbackButtons[ 0 ].setBackgroundColor( Color.TRANSPARENT );
        playbackButtons[ 0 ].setPadding( 0, 0, 0, 0 );
        playbackButtons[ 0 ].setScaleType( ImageView.ScaleType.FIT_XY );
        playbackButtons[ 0 ].setImageResource( R.drawable.pview_rfplay_up );
        playbackButtons[ 0 ].setId( 22 );
        playbackLayout.addView( playbackButtons[ 0 ] , ptzBtnSize , ptzBtnSize);
        playbackButtons[ 0 ].setOnClickListener( this);

        playbackButtons[ 1 ] = new ImageButton( context );
        playbackButtons[ 1 ].setBackgroundColor( Color.TRANSPARENT );
        playbackButtons[ 1 ].setPadding( 0, 0, 0, 0 );
        playbackButtons[ 1 ].setScaleType( ImageView.ScaleType.FIT_XY );
        playbackButtons[ 1 ].setImageResource( R.drawable.pview_rstep_up );
        playbackButtons[ 1 ].setId( 23 );
        playbackLayout.addView( playbackButtons[ 1 ] , ptzBtnSize , ptzBtnSize);
        playbackButtons[ 1 ].setOnClickListener( this);

        playbackButtons[ 2 ] = new ImageButton( context );
        playbackButtons[ 2 ].setBackgroundColor( Color.TRANSPARENT );
        playbackButtons[ 2 ].setPadding( 0, 0, 0, 0 );
        playbackButtons[ 2 ].setScaleType( ImageView.ScaleType.FIT_XY );
        playbackButtons[ 2 ].setImageResource( R.drawable.pview_stop_up );
        playbackButtons[ 2 ].setId( 24 );
        playbackLayout.addView( playbackButtons[ 2 ] , ptzBtnSize , ptzBtnSize);
        playbackButtons[ 2 ].setOnClickListener( this);

        playbackButtons[ 3 ] = new ImageButton( context );
        playbackButtons[ 3 ].setBackgroundColor( Color.TRANSPARENT );
        playbackButtons[ 3 ].setPadding( 0, 0, 0, 0 );
        playbackButtons[ 3 ].setScaleType( ImageView.ScaleType.FIT_XY );
        playbackButtons[ 3 ].setImageResource( R.drawable.pview_play_up );
        playbackButtons[ 3 ].setId( 25 );
        playbackLayout.addView( playbackButtons[ 3 ] , ptzBtnSize , ptzBtnSize);
        playbackButtons[ 3 ].setOnClickListener( this);

        playbackButtons[ 4 ] = new ImageButton( context );
        playbackButtons[ 4 ].setBackgroundColor( Color.TRANSPARENT );
        playbackButtons[ 4 ].setPadding( 0, 0, 0, 0 );
        playbackButtons[ 4 ].setScaleType( ImageView.ScaleType.FIT_XY );
        playbackButtons[ 4 ].setImageResource( R.drawable.pview_fstep_up );
        playbackButtons[ 4 ].setId( 26 );
        playbackLayout.addView( playbackButtons[ 4 ] , ptzBtnSize , ptzBtnSize);
        playbackButtons[ 4 ].setOnClickListener( this);

        playbackButtons[ 5 ] = new ImageButton( context );
        playbackButtons[ 5 ].setBackgroundColor( Color.TRANSPARENT );
        playbackButtons[ 5 ].setPadding( 0, 0, 0, 0 );
        playbackButtons[ 5 ].setScaleType( ImageView.ScaleType.FIT_XY );
        playbackButtons[ 5 ].setImageResource( R.drawable.pview_ffplay_up );
        playbackButtons[ 5 ].setId( 27 );
        playbackLayout.addView( playbackButtons[ 5 ] , ptzBtnSize , ptzBtnSize);
        playbackButtons[ 5 ].setOnClickListener( this);

        // Wrapping the row in a HorizontalScrollView lets it scroll when it is wider than the
        // screen.
        playbackScroll.addView( playbackLayout , new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT  ,
                                                                               LayoutParams.WRAP_CONTENT ) );
        RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        this.addView( playbackContainer , lParam );
        lParam = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT  , LayoutParams.WRAP_CONTENT );
        lParam.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM , RelativeLayout.TRUE );
        lParam.addRule( RelativeLayout.CENTER_HORIZONTAL , RelativeLayout.TRUE);
        playbackContainer.addView( playbackScroll , lParam );

        // Only the scroll view is hidden; the container stays in the tree with its inset listener.
        playbackScroll.setVisibility( View.GONE );

        ViewCompat.setOnApplyWindowInsetsListener( playbackContainer , ( v , insets ) -> {
            applyWindowInsets( v , 0 );
            return WindowInsetsCompat.CONSUMED;
        } );
    }


    /**
     * Puts the exit button (id 49) first, then 16 text buttons labelled 1 to 16 with ids 33 to 48.
     * For example, label "5" has id 37 and relay index 4. Each button starts with the relaydisable
     * background until setRelayState changes it.
     */
    private void buildRelayBar( Context context , int ptzBtnSize ) {
        relayBarContainer = new RelativeLayout( context );
        relayBarScroll    = new HorizontalScrollView( context );
        relayBarLayout    = new LinearLayout( context );
        relayButtons      = new Button[ 16 ];

        relayBarLayout.setOrientation( LinearLayout.HORIZONTAL );
        relayBarLayout.setPadding( 5 , 5 , 5 , 5 );

        exitButton = new ImageButton( context );
        exitButton.setBackgroundColor( Color.TRANSPARENT );
        exitButton.setPadding( 0 , 0 , 0 , 0 );
        exitButton.setScaleType( ImageView.ScaleType.FIT_XY );
        exitButton.setImageResource( R.drawable.ptz_exit );
        exitButton.setId( 49 );
        exitButton.setOnClickListener( this );
        relayBarLayout.addView( exitButton , ptzBtnSize , ptzBtnSize );

        for( int i = 0 ; i < 16 ; i++ ) {
            relayButtons[ i ] = new Button( context );
            relayButtons[ i ].setText( Integer.toString( i + 1 ) );
            relayButtons[ i ].setTextColor( Color.MAGENTA );
            relayButtons[ i ].setId( i + 33 );
            relayButtons[ i ].setBackgroundResource( R.drawable.relaydisable );
            // Text size is given in scaled pixels, so it follows the user's font scale rather than
            // ptzBtnSize.
            relayButtons[ i ].setTextSize( TypedValue.COMPLEX_UNIT_SP ,  30 );

            relayButtons[ i ].setText( Integer.toString( i + 1 ) );
            relayButtons[ i ].setTextColor( Color.MAGENTA );
            relayButtons[ i ].setId( i + 33 );
            relayButtons[ i ].setBackgroundResource( R.drawable.relaydisable );
            relayButtons[ i ].setOnClickListener( this );

            relayBarLayout.addView(relayButtons[ i ], ptzBtnSize , ptzBtnSize );
        }
        relayBarScroll.addView( relayBarLayout , new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT ) );

        RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT , LayoutParams.WRAP_CONTENT );
        this.addView( relayBarContainer , lParam );

        lParam = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT );
        lParam.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM , RelativeLayout.TRUE );
        lParam.addRule( RelativeLayout.CENTER_HORIZONTAL , RelativeLayout.TRUE);
        relayBarContainer.addView( relayBarScroll , lParam );

        // Hidden until setRelayBarVisible(true), which option button id 7 triggers.
        relayBarScroll.setVisibility( View.GONE );

        ViewCompat.setOnApplyWindowInsetsListener( relayBarContainer , ( v , insets ) -> {
            applyWindowInsets( v , 0 );
            return WindowInsetsCompat.CONSUMED;
        } );
    }

    /**
     * Builds a left-edge column, vertically centred, with ids 9 to 15. Button 0 (id 9) toggles the
     * mode on click, and setJoystickVisible later sets its icon from utcMode. Buttons 1 to 6 use
     * the touch listener and share ids 10 to 15 with moveButtons.
     */
    private void buildVerticalPanel( Context context , int ptzBtnSize ) {
        verticalPanelContainer = new RelativeLayout( context );
        verticalPanelScroll = new ScrollView( context );
        verticalPanelLayout = new LinearLayout( context );
        verticalPanelButtons = new ImageButton[7];

        verticalPanelLayout.setOrientation( LinearLayout.VERTICAL );
        verticalPanelLayout.setPadding( 5 , 5 , 5 , 5 );

        verticalPanelButtons[ 0 ] = new ImageButton( context );
        verticalPanelButtons[ 0 ].setBackgroundColor( Color.TRANSPARENT );
        verticalPanelButtons[ 0 ].setPadding( 2 , 2 , 2, 2 );
        verticalPanelButtons[ 0 ].setScaleType( ImageView.ScaleType.FIT_XY );
        verticalPanelButtons[ 0 ].setId( 9 );
        verticalPanelLayout.addView( verticalPanelButtons[ 0 ] , ptzBtnSize, ptzBtnSize );
        verticalPanelButtons[ 0 ].setImageResource( R.drawable.ptz_exit );
        verticalPanelButtons[ 0 ].setOnClickListener( this );

        // Starts at 1 because button 0 was set up above with a click listener instead of a touch
        // listener.
        for( int index = 1; index < verticalPanelButtons.length; index++ ) {
            verticalPanelButtons[ index ] = new ImageButton( context );
            verticalPanelButtons[ index ].setBackgroundColor( Color.TRANSPARENT );
            verticalPanelButtons[ index ].setPadding( 2 , 2 , 2, 2 );
            verticalPanelButtons[ index ].setScaleType( ImageView.ScaleType.FIT_XY );
            verticalPanelButtons[ index ].setId( index + 9 );
            verticalPanelLayout.addView( verticalPanelButtons[ index ] , ptzBtnSize, ptzBtnSize );
            verticalPanelButtons[ index ].setOnTouchListener( this );
        }

        verticalPanelButtons[ 1 ].setImageResource( R.drawable.ptz_auto_up );
        verticalPanelButtons[ 2 ].setImageResource( R.drawable.ptz_focusin_up );
        verticalPanelButtons[ 3 ].setImageResource( R.drawable.ptz_focusout_up );
        verticalPanelButtons[ 4 ].setImageResource( R.drawable.ptz_zoomin_up );
        verticalPanelButtons[ 5 ].setImageResource( R.drawable.ptz_zoomout_up );
        // The last button shares id 15 with moveButtons[5], so pressing it unlocks PTZ and hides
        // the joystick.
        verticalPanelButtons[ 6 ].setImageResource( R.drawable.ptz_exit );

        verticalPanelScroll.addView( verticalPanelLayout, new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT  , LayoutParams.WRAP_CONTENT ) );
        RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT  , LayoutParams.MATCH_PARENT );
        this.addView( verticalPanelContainer , lParam );
        lParam = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT   , LayoutParams.WRAP_CONTENT );
        lParam.addRule( RelativeLayout.ALIGN_PARENT_LEFT , RelativeLayout.TRUE);
        lParam.addRule( RelativeLayout.CENTER_VERTICAL   , RelativeLayout.TRUE);
        verticalPanelContainer.addView( verticalPanelScroll , lParam );

        ViewCompat.setOnApplyWindowInsetsListener( verticalPanelContainer , ( v , insets ) -> {
            // Adds ptzBtnSize of extra horizontal padding, so the panel sits one button width in
            // from the edge plus the system bar inset.
            applyWindowInsets( v , ptzBtnSize );
            return WindowInsetsCompat.CONSUMED;
        } );
    }

    /**
     * Builds a right-edge column of six press-and-hold buttons with ids 16 to 21. They send the
     * same commands as lensButtons because the ids match.
     */
    private void buildPtzLensPanel( Context context , int ptzBtnSize ) {
        lensPanelContainer = new RelativeLayout( context );
        lensPanelScroll    = new ScrollView( context );
        lensPanelLayout    = new LinearLayout( context );
        lensPanelButtons   = new ImageButton[6];

        lensPanelLayout.setOrientation( LinearLayout.VERTICAL );
        lensPanelLayout.setPadding( 5 , 5 , 5 , 5 );

        for( int index = 0; index < lensPanelButtons.length; index++ ) {
            lensPanelButtons[ index ] = new ImageButton( context );
            lensPanelButtons[ index ].setBackgroundColor( Color.TRANSPARENT );
            lensPanelButtons[ index ].setPadding( 2 , 2 , 2, 2 );
            lensPanelButtons[ index ].setScaleType( ImageView.ScaleType.FIT_XY );
            lensPanelButtons[ index ].setId( index + 16 );
            lensPanelLayout.addView( lensPanelButtons[ index ] , ptzBtnSize, ptzBtnSize );
            lensPanelButtons[ index ].setOnTouchListener( this );
        }

        lensPanelButtons[ 0 ].setImageResource( R.drawable.ptz_osd );
        lensPanelButtons[ 1 ].setImageResource( R.drawable.ptz_irisopen_up );
        lensPanelButtons[ 2 ].setImageResource( R.drawable.ptz_irisclose_up );
        lensPanelButtons[ 3 ].setImageResource( R.drawable.ptz_set );
        lensPanelButtons[ 4 ].setImageResource( R.drawable.ptz_go );
        lensPanelButtons[ 5 ].setImageResource( R.drawable.ptz_clear_up );

        lensPanelScroll.addView( lensPanelLayout, new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT  , LayoutParams.WRAP_CONTENT ) );
        RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT  , LayoutParams.MATCH_PARENT );
        this.addView( lensPanelContainer , lParam );
        lParam = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT   , LayoutParams.WRAP_CONTENT );
        lParam.addRule( RelativeLayout.ALIGN_PARENT_RIGHT , RelativeLayout.TRUE);
        lParam.addRule( RelativeLayout.CENTER_VERTICAL    , RelativeLayout.TRUE);
        lensPanelContainer.addView( lensPanelScroll , lParam );

        ViewCompat.setOnApplyWindowInsetsListener( lensPanelContainer , ( v , insets ) -> {
            applyWindowInsets( v , ptzBtnSize );
            return WindowInsetsCompat.CONSUMED;
        } );
    }

    /**
     * Builds the bottom-layout copy of the six lens buttons, ids 16 to 21, with indices 0 to 2 in
     * lensLayoutLeft and 3 to 5 in lensLayoutRight. The column ids 1001 and 1002 are set here
     * because initLayout positions the columns against id 1001.
     */
    private void buildPtzLensButtons( Context context , int ptzBtnSize ) {
        lensButtons = new ImageButton[6];

        lensLayoutLeft  = new LinearLayout( context );
        lensLayoutRight = new LinearLayout( context );

        lensLayoutLeft.setOrientation( LinearLayout.VERTICAL );
        lensLayoutLeft.setPadding( 5 , 5 , 5 , 5 );
        lensLayoutLeft.setId( 1001 );

        lensLayoutRight.setOrientation( LinearLayout.VERTICAL );
        lensLayoutRight.setPadding( 5 , 5 , 5 , 5 );
        lensLayoutRight.setId( 1002 );

        ViewCompat.setOnApplyWindowInsetsListener( lensLayoutLeft , ( v , insets ) -> {
            applyWindowInsets( v , 0 );
            return WindowInsetsCompat.CONSUMED;
        } );

        ViewCompat.setOnApplyWindowInsetsListener( lensLayoutRight , ( v , insets ) -> {
            applyWindowInsets( v , 0 );
            return WindowInsetsCompat.CONSUMED;
        } );

        for( int i = 0 ; i < lensButtons.length ; i++ ) {
            lensButtons[ i ] = new ImageButton( context );
            lensButtons[ i ].setBackgroundColor( Color.TRANSPARENT );
            lensButtons[ i ].setPadding( 2 , 2 , 2 , 2 );
            lensButtons[ i ].setScaleType( ImageView.ScaleType.FIT_XY );

            // Puts indices 0 to 2 in the first column and 3 to 5 in the second.
            if( i < 3 ) {
                lensLayoutLeft.addView( lensButtons[ i ] , ptzBtnSize , ptzBtnSize );
            }
            else {
                lensLayoutRight.addView(lensButtons[ i ] , ptzBtnSize , ptzBtnSize );
            }
        }

        lensButtons[ 0 ].setImageResource( R.drawable.ptz_osd);
        lensButtons[ 0 ].setId( 16 );
        lensButtons[ 0 ].setOnTouchListener( this );

        lensButtons[ 1 ].setImageResource( R.drawable.ptz_irisopen_up );
        lensButtons[ 1 ].setId( 17 );
        lensButtons[ 1 ].setOnTouchListener( this );

        lensButtons[ 2 ].setImageResource( R.drawable.ptz_irisclose_up );
        lensButtons[ 2 ].setId( 18 );
        lensButtons[ 2 ].setOnTouchListener( this );

        lensButtons[ 3 ].setImageResource( R.drawable.ptz_set );
        lensButtons[ 3 ].setId( 19 );
        lensButtons[ 3 ].setOnTouchListener( this );

        lensButtons[ 4 ].setImageResource( R.drawable.ptz_go );
        lensButtons[ 4 ].setId( 20 );
        lensButtons[ 4 ].setOnTouchListener( this );

        lensButtons[ 5 ].setImageResource( R.drawable.ptz_clear_up );
        lensButtons[ 5 ].setId( 21 );
        lensButtons[ 5 ].setOnTouchListener( this );
    }

    /**
     * Builds nine buttons, three per column. Indices 0 to 5 get ids 10 to 15 and touch handling.
     * Index 6 gets id 9, the click-driven mode toggle. Indices 7 and 8 get no id or listener.
     */
    private void buildPtzMovePanel( Context context , int ptzBtnSize ) {
        moveButtons = new ImageButton[9];
        moveLayoutLeft = new LinearLayout( context );
        moveLayoutMiddle = new LinearLayout( context );
        moveLayoutRight = new LinearLayout( context );

        ViewCompat.setOnApplyWindowInsetsListener( moveLayoutLeft , ( v , insets ) -> {
            applyWindowInsets( v , 0 );
            return WindowInsetsCompat.CONSUMED;
        } );

        ViewCompat.setOnApplyWindowInsetsListener( moveLayoutMiddle , ( v , insets ) -> {
            applyWindowInsets( v , 0 );
            return WindowInsetsCompat.CONSUMED;
        } );

        ViewCompat.setOnApplyWindowInsetsListener( moveLayoutRight , ( v , insets ) -> {
            applyWindowInsets( v , 0 );
            return WindowInsetsCompat.CONSUMED;
        } );

        moveLayoutLeft.setOrientation( LinearLayout.VERTICAL );
        moveLayoutLeft.setPadding( 5 , 5 , 5 , 5 );
        moveLayoutLeft.setId( 999 );

        moveLayoutMiddle.setOrientation( LinearLayout.VERTICAL );
        moveLayoutMiddle.setPadding( 5 , 5 , 5 , 5 );
        moveLayoutMiddle.setId( 1000 );

        moveLayoutRight.setOrientation( LinearLayout.VERTICAL );
        moveLayoutRight.setPadding( 5 , 5 , 5 , 5 );
        moveLayoutRight.setId( 1003 );

        for( int i = 0 ; i < moveButtons.length ; i++ ) {
            moveButtons[ i ] = new ImageButton( context );
            moveButtons[ i ].setBackgroundColor( Color.TRANSPARENT );
            moveButtons[ i ].setPadding( 2 , 2 , 2, 2 );
            moveButtons[ i ].setScaleType( ImageView.ScaleType.FIT_XY );
            // Puts 0 to 2 in the left column, 3 to 5 in the middle and 6 to 8 in the right.
            if( i < 3 ) {
                moveLayoutLeft.addView( moveButtons[ i ] , ptzBtnSize , ptzBtnSize );
            }
            else
            if( i < 6 ) {
                moveLayoutMiddle.addView(moveButtons[ i ] , ptzBtnSize , ptzBtnSize );
            }
            else {
                moveLayoutRight.addView( moveButtons[ i ] , ptzBtnSize , ptzBtnSize );
            }
        }

        moveButtons[ 0 ].setId( 10 );
        moveButtons[ 0 ].setImageResource( R.drawable.ptz_auto_up );
        moveButtons[ 0 ].setOnTouchListener( this );

        moveButtons[ 1 ].setId( 11 );
        moveButtons[ 1 ].setImageResource( R.drawable.ptz_focusin_up );
        moveButtons[ 1 ].setOnTouchListener( this );

        moveButtons[ 2 ].setId( 12 );
        moveButtons[ 2 ].setImageResource( R.drawable.ptz_focusout_up );
        moveButtons[ 2 ].setOnTouchListener( this );

        moveButtons[ 3 ].setId( 13 );
        moveButtons[ 3 ].setImageResource( R.drawable.ptz_zoomin_up );
        moveButtons[ 3 ].setOnTouchListener( this );

        moveButtons[ 4 ].setId( 14 );
        moveButtons[ 4 ].setImageResource( R.drawable.ptz_zoomout_up );
        moveButtons[ 4 ].setOnTouchListener( this );

        moveButtons[ 5 ].setId( 15 );
        moveButtons[ 5 ].setImageResource( R.drawable.ptz_exit );
        moveButtons[ 5 ].setOnTouchListener( this );

        moveButtons[ 6 ].setId( 9 );
        moveButtons[ 6 ].setImageResource( R.drawable.ptz_mode_ptz );
        moveButtons[ 6 ].setOnClickListener( this );

        moveButtons[ 7 ].setImageResource( R.drawable.ptz_mode_ptz );
        // INVISIBLE still takes up layout space, so the right column keeps three slots of height
        // and stays level with the others.
        moveButtons[ 7 ].setVisibility(View.INVISIBLE);

        moveButtons[ 8 ].setImageResource( R.drawable.ptz_mode_ptz );
        moveButtons[ 8 ].setVisibility( View.INVISIBLE );
    }

    /**
     * Builds nine buttons whose ids equal their index. Indices 0 to 3 are hidden relay slots whose
     * images setRelayState changes. Index 4 opens the menu, 5 takes a snapshot, 6 opens the talk
     * bar, 7 opens the relay bar and 8 goes back. All act on click.
     */
    private void buildOptionBar( Context context , int ptzBtnSize ) {
        optionBarContainer = new RelativeLayout( context );
        optionBarScroll    = new HorizontalScrollView( context );
        optionBarLayout    = new LinearLayout( context );
        optionButtons      = new ImageButton[ 9 ];

        optionBarLayout.setOrientation( LinearLayout.HORIZONTAL );
        optionBarLayout.setPadding( 5 , 5 , 5 , 5 );

        for( int i = 0 ; i < optionButtons.length ; i++ ) {
            optionButtons[ i ] = new ImageButton( context );
            optionButtons[ i ].setBackgroundColor( Color.TRANSPARENT );
            optionButtons[ i ].setPadding( 2 , 2 , 2, 2 );
            optionButtons[ i ].setScaleType( ImageView.ScaleType.FIT_XY );
            // Only indices 4 to 8 get a fixed image; the rest fall through to the hidden relay
            // slot case below.
            if( 4 == i ) {
                optionButtons[ i ].setImageResource( R.drawable.option_menu );
            }
            else if( 5 == i ) {
                optionButtons[ i ].setImageResource( R.drawable.snapshotbtn );
            }
            else if( 6 == i ) {
                optionButtons[ i ].setImageResource( R.drawable.talkbtn );
            }
            else if( 7 == i ) {
                optionButtons[ i ].setImageResource( R.drawable.relayon );
            }
            else if( 8 == i ) {
                optionButtons[ i ].setImageResource( R.drawable.back );
            }
            else {
                optionButtons[ i ].setImageResource( R.drawable.relaydisable );
                // GONE takes no space, so only five buttons show in the row.
                optionButtons[ i ].setVisibility( View.GONE );
            }
            optionButtons[ i ].setId( i );
            optionBarLayout.addView( optionButtons[ i ] , ptzBtnSize , ptzBtnSize);
            optionButtons[ i ].setOnClickListener( this );
        }

        optionBarScroll.addView( optionBarLayout, new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT ) );
        RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT , LayoutParams.WRAP_CONTENT );
        this.addView( optionBarContainer , lParam );
        lParam = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT );
        lParam.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM , RelativeLayout.TRUE );
        lParam.addRule( RelativeLayout.CENTER_HORIZONTAL , RelativeLayout.TRUE );
        optionBarContainer.addView( optionBarScroll, lParam );

        // The option bar starts hidden, but setJoystickVisible(false) at the end of initLayout
        // shows it.
        optionBarScroll.setVisibility( View.GONE );

        ViewCompat.setOnApplyWindowInsetsListener( optionBarContainer , ( v , insets ) -> {
            applyWindowInsets( v , 0 );
            return WindowInsetsCompat.CONSUMED;
        } );
    }

    /**
     * Called only from finalize.
     */
    private final synchronized void clearObservers() {
        observers.clear();
    }


    // IObservable ( public instance methods )
    public final synchronized void addObserver( IObserver obs , String eventCode ) {
        // Appends a new container without looking for an existing one, so registering the same
        // pair twice leaves two entries.
        CObserverContainer observerContainer = new CObserverContainer( obs , eventCode );
        observers.add( observerContainer );
    }


    /**
     * Empties the observer list and drops this toolbar's JOD1 registration on the joystick.
     */
    protected void finalize() {
        clearObservers();

        if( null != joystick )
            joystick.removeObserver( this , "JOD1" );

        joystick = null;
    }

    /**
     * Maps playMode and playStep to one state byte. Mode 0 gives step plus 5, which is 6 to 11 for
     * steps 1 to 6. Mode 3 gives 0. Mode 5 gives step plus 11, which is 12 to 17. Modes 1, 2, 4
     * and any other value give 3. These numbers match the command bytes that onClick sends for the
     * same mode and step.
     */
    public byte getPlaybackState() {
        switch( playMode ) {
            case 0:
                return ( byte )( playStep + 5 );
            case 1:
                break;
            case 3:
                return ( byte )( 0 );
            case 4:
                break;
            case 5:
                return ( byte )( playStep + 11 );
        }

        return ( byte )( 3 );
    }

    /**
     * Returns the preset index last chosen in the spinner, or 0 if none has been chosen.
     */
    public byte getPtzPos() {
        return this.ptzPos;
    }

    /**
     * Walks the list by index with the size read once, and calls update on each entry whose
     * checkEvent accepts eventCode. obj goes to every match as the same reference. A
     * NoSuchElementException from one entry is swallowed, so later entries still run. This
     * object's lock is held during every callback.
     */
    public final synchronized void notifyObserver( String eventCode , Object obj ) {
        int size = observers.size();
        for( int i = 0 ; i < size ; i++ ) {
            CObserverContainer eo = ( CObserverContainer ) observers.get( i );
            try {
                if( eo.checkEvent( eventCode ) ) {
                    eo.update( this , eventCode , obj );
                }
            } catch( NoSuchElementException e ) {
            }
        }
    }

    public boolean isJoystickVisible() {
        // Requires initLayout first. The joystick container stands for PTZ mode as a whole.
        return joystickContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isRelayBarVisible() {
        // Checks the scroll view, which is what setRelayBarVisible switches.
        return relayBarScroll.getVisibility() == View.VISIBLE;
    }

    public boolean isRelayEnabled( int id ) {
        // Any id outside 0 to 15 reads as disabled instead of throwing.
        if( id >= 0 && id < 16 ) {
            return relayEnabled[ id ];
        }

        return false;
    }

    public boolean isTalkBarVisible() {
        // Checks the container, which is what setTalkBarVisible switches.
        return talkBarContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Dispatches on the clicked view's id. Ids 0 to 8 come from the option bar, 9 from either mode
     * button, 22 to 29 from the playback bar, 31 and 32 from the talk bar, and 33 to 49 from the
     * relay bar. Unlisted ids are ignored.
     */
    public void onClick(View v) {
        switch( v.getId() ) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Option bar slots 0 to 3 use their id as the relay index. For example, id 2 sends
                // TBRC1 with Integer 2, but only while relayEnabled[2] is true.
                if( relayEnabled[ v.getId() ] ) {
                    notifyObserver( "TBRC1" ,  v.getId() );
                }
                break;
            case 4:
                // Id 4 and playback id 29 both send TCOM1; id 5 and playback id 28 both send
                // TBSS1.
                notifyObserver( "TCOM1" , null );
                break;
            case 5:
                notifyObserver("TBSS1", null);
                break;
            case 6:
                // Showing the talk bar first also hides the option bar before the onTalk notice
                // goes out.
                setTalkBarVisible(true);
                notifyObserver("onTalk", null);
                break;
            case 7:
                setRelayBarVisible( true );
                break;
            case 8:
                notifyObserver( "onExit" , null );
                break;
            case 9:
                // The mode toggles only when both modes are supported. Both icons are swapped
                // together so the two layouts stay consistent. For example, utcMode false becomes
                // true and both buttons show ptz_mode_utc.
                if( ptzModeSupported && utcModeSupported ) {
                    utcMode = ! utcMode;
                    if(utcMode) {
                        moveButtons        [ 6 ].setImageResource( R.drawable.ptz_mode_utc );
                        verticalPanelButtons[ 0 ].setImageResource( R.drawable.ptz_mode_utc );
                    }
                    else {
                        moveButtons        [ 6 ].setImageResource( R.drawable.ptz_mode_ptz );
                        verticalPanelButtons[ 0 ].setImageResource( R.drawable.ptz_mode_ptz );
                    }
                }
                break;

            case 22:
            {
                byte[] data = null;
                // Already in mode 0 below step 6, the step goes up by one and only the step byte
                // is sent. For example, step 2 becomes 3 and sends 8. Steps 1 to 6 give bytes 6 to
                // 11.
                if( playMode == 0 && playStep > 0 && playStep < 6 ) {
                    playStep++;
                    data = new byte[] { ( byte )( 5 + playStep ) };
                }
                else {
                    // Entering mode 0, or pressing at step 6, restarts at step 1. TBCBC1 and TCQS1
                    // go out first, then a 13-byte message of header plus command 6.
                    playMode = 0;
                    playStep = 1;

                    notifyObserver( "TBCBC1" , null );
                    notifyObserver( "TCQS1"  , null );

                    // Every full playback message uses this same header: type 0, sequence 0, the
                    // channel in timeLow and 0 in timeHigh.
                    DataHeader dataHeader = new DataHeader();
                    dataHeader.typeCode   = 0;
                    dataHeader.seqNo      = 0;
                    dataHeader.timeLow    = channel;
                    dataHeader.timeHigh   = 0;

                    data = new byte[ 13 ];
                    dataHeader.writeTo( data );
                    // Byte 12 is written after writeTo so the command code follows whatever the
                    // header wrote.
                    data[ 12 ] = ( byte )( 5 + playStep );
                }

                // TBPC2 carries either a 1-byte or a 13-byte payload, so receivers must handle
                // both lengths.
                notifyObserver( "TBPC2" , data );
            }
            break;

            case 23:
            {
                byte[] data = new byte[] { 4 };

                // Only a change into mode 1 sends the TBCBC1 and TCQS1 notices and a full header.
                // A repeat press sends just {4}.
                if( playMode != 1 ) {
                    notifyObserver( "TBCBC1" , null );
                    notifyObserver( "TCQS1"  , null );

                    DataHeader dataHeader = new DataHeader();
                    dataHeader.typeCode   = 0;
                    dataHeader.seqNo      = 0;
                    dataHeader.timeLow    = channel;
                    dataHeader.timeHigh   = 0;

                    data = new byte[ 13 ];
                    dataHeader.writeTo( data );
                    data[ 12 ] = ( byte )( 4 );
                }

                playMode = 1;
                playStep = 1;

                notifyObserver( "TBPC2" , data);
            }
            break;

            case 24:
            {
                // Resets to the stopped state. With playing false, toggleMenu goes back to
                // switching the option bar.
                playing  = false;
                playMode = 2;
                playStep = 0;
                // 3 is also what getPlaybackState returns for mode 2.
                byte[] data = { 3 };

                // Only the playback bar is hidden; the option bar is not shown again here.
                playbackScroll.setVisibility( View.GONE );

                notifyObserver("TBCBC1", null);
                notifyObserver("TCQS1" , null);
                notifyObserver("TBPC2" , data);
            }
            break;

            case 25:
            {
                // Pressing play while in mode 3 sends nothing at all.
                if( playMode == 3 ) {
                    // already in play mode
                    return ;
                }

                byte[] data = new byte[ 1 ];
                data[ 0 ] = 0;

                // Coming from mode 4, only {0} is sent with no header or reset notices. Every
                // other mode sends the full header with command 0.
                if( playMode != 4 ) {
                    notifyObserver( "TBCBC1" , null );
                    notifyObserver( "TCQS1"  , null );

                    DataHeader dataHeader = new DataHeader();
                    dataHeader.typeCode   = 0;
                    dataHeader.seqNo      = 0;
                    dataHeader.timeLow    = channel;
                    dataHeader.timeHigh   = 0;

                    data = new byte[ 13 ];
                    dataHeader.writeTo( data );
                    data[ 12 ] = 0;
                }

                playMode = 3;
                playStep = 1;

                notifyObserver("TBPC2" , data);
            }
            break;

            case 26:
            {
                byte[] data = null;
                // Repeating id 26 in mode 4 sends just {1}; any other mode sends the reset notices
                // and a full header with command 1.
                if( playMode == 4 ) {
                    data = new byte[] { 1 };
                }
                else {
                    notifyObserver( "TBCBC1" , null );
                    notifyObserver( "TCQS1"  , null );

                    DataHeader dataHeader = new DataHeader();
                    dataHeader.typeCode   = 0;
                    dataHeader.seqNo      = 0;
                    dataHeader.timeLow    = channel;
                    dataHeader.timeHigh   = 0;

                    data = new byte[ 13 ];
                    dataHeader.writeTo( data );
                    data[ 12 ] = 1;
                }

                playMode = 4;
                playStep = 1;

                notifyObserver( "TBPC2" , data );
            }
            break;

            case 27:
            {
                byte[] data = null;

                // In mode 5 at steps 1 to 5, the step goes up and the byte is 11 plus the new
                // step. For example, step 3 becomes 4 and sends 15, up to 17 at step 6.
                if(playMode == 5 && playStep > 0 && playStep < 6) {
                    playStep++;
                    data = new byte[ 1 ];
                    data[ 0 ] = ( byte )( 6 + 6 + playStep - 1 );
                }
                else {
                    // Otherwise, modes 2 to 5 (including mode 5 at step 6) send only TBCBC1 and
                    // the single byte 12. Modes 0 and 1 also send TCQS1 and a full header.
                    if( playMode >= 2 ) {
                        notifyObserver( "TBCBC1" , null );
                        playStep = 1;

                        data = new byte[] { ( byte )( 6 + 6 + playStep - 1 ) };
                    }
                    else {
                        notifyObserver( "TBCBC1" , null );
                        notifyObserver( "TCQS1"  , null );

                        DataHeader dataHeader = new DataHeader();
                        dataHeader.typeCode   = 0;
                        dataHeader.seqNo      = 0;
                        dataHeader.timeLow    = channel;
                        dataHeader.timeHigh   = 0;

                        data = new byte[ 13 ];
                        dataHeader.writeTo( data );
                        data[ 12 ] = ( byte )( 6 + 6 + playStep - 1 );
                    }

                    // Every path out of the else leaves the toolbar in mode 5 at step 1.
                    playMode = 5;
                    playStep = 1;
                }

                notifyObserver( "TBPC2" , data );
            }
            break;

            case 28:
                notifyObserver( "TBSS1", null );
                break;
            case 29:
                notifyObserver("TCOM1", null);
                break;

            case 31:
                // The door lock button sends a plain notice without a payload.
                notifyObserver( "onDoorlock" , null );
                break;

            case 32:
                // Hiding the talk bar lets updateOptionBarVisibility bring the option bar back
                // before onExitTalk goes out.
                setTalkBarVisible( false );
                notifyObserver( "onExitTalk" , null );
                break;

            case  33:
            case  34:
            case  35:
            case  36:
            case  37:
            case  38:
            case  39:
            case  40:
            case  41:
            case  42:
            case  43:
            case  44:
            case  45:
            case  46:
            case  47:
            case  48:
                // The relay bar shares the relay index space with option slots 0 to 3. For
                // example, id 35 and option id 2 both send TBRC1 with 2 and both check
                // relayEnabled[2].
                if( relayEnabled[ ( v.getId() - 33 ) ] ) {
                    notifyObserver( "TBRC1", ( v.getId() -  33 ) );
                }
                break;
            case  49:
                // Closing the relay bar also asks for the option bar to be shown again.
                setRelayBarVisible( false );
                break;
        }
    }

    /**
     * Handles press-and-hold buttons. ACTION_DOWN sends a start notice and dims the button;
     * ACTION_UP or ACTION_CANCEL restores it and sends the matching stop notice. PTZ ids send
     * TBPC1 with command code, ptzPos, 1 or 0 for press or release, and utcMode as 1 or 0. For
     * example, pressing id 13 with preset 5 in UTC mode sends {0, 5, 1, 1}. Other actions, such as
     * moves, are ignored.
     */
    public boolean onTouch( View v , MotionEvent event ) {
        switch( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
            {
                // Codes by id: 10 gives 6, 11 gives 2, 12 gives 3, 13 gives 0, 14 gives 1, 16
                // gives 24, 17 gives 4, 18 gives 5, 19 gives 9, 20 gives 8 and 21 gives 10.
                switch( v.getId() ) {
                case 30:
                    // The talk button sends TBTC1 with 1 while held and 0 on release.
                    notifyObserver("TBTC1", Integer.valueOf(1));
                    break;
                case  10:
                {
                    byte[] data = new byte[ 4 ];
                    data[ 0 ] = 6;
                    data[ 1 ] = getPtzPos();
                    data[ 2 ] = 1;
                    data[ 3 ] = (byte) (utcMode ? 1 : 0);
                    notifyObserver( "TBPC1" , data );
                }
                break;
                case  11:
                {
                    byte[] data = new byte[ 4 ];
                    data[ 0 ] = 2;
                    data[ 1 ] = getPtzPos();
                    data[ 2 ] = 1;
                    data[ 3 ] = (byte) (utcMode ? 1 : 0);
                    notifyObserver( "TBPC1" , data );
                }
                break;
                case  12:
                {
                    byte[] data = new byte[ 4 ];
                    data[ 0 ] = 3;
                    data[ 1 ] = getPtzPos();
                    data[ 2 ] = 1;
                    data[ 3 ] = (byte) (utcMode ? 1 : 0);
                    notifyObserver( "TBPC1" , data );
                }
                break;
                case  13:
                {
                    byte[] data = new byte[ 4 ];
                    data[ 0 ] = 0;
                    data[ 1 ] = getPtzPos();
                    data[ 2 ] = 1;
                    data[ 3 ] = (byte) (utcMode ? 1 : 0);
                    notifyObserver( "TBPC1" , data );
                }
                break;
                case  14:
                {
                    byte[] data = new byte[ 4 ];
                    data[ 0 ] = 1;
                    data[ 1 ] = getPtzPos();
                    data[ 2 ] = 1;
                    data[ 3 ] = (byte) (utcMode ? 1 : 0);
                    notifyObserver( "TBPC1" , data );
                }
                break;
                case  15:
                    // Id 15 acts on press only. It sends the unlock command and then hides all PTZ
                    // controls, which also sets utcMode to false.
                    sendPtzUnlock();
                    setJoystickVisible( false );
                    break;
                case  16:
                {
                    byte[] data = new byte[ 4 ];
                    data[ 0 ] = 24;
                    data[ 1 ] = getPtzPos();
                    data[ 2 ] = 1;
                    data[ 3 ] = (byte) (utcMode ? 1 : 0);
                    notifyObserver( "TBPC1" , data );
                }
                break;
                case  17:
                {
                    byte[] data = new byte[ 4 ];
                    data[ 0 ] = 4;
                    data[ 1 ] = getPtzPos();
                    data[ 2 ] = 1;
                    data[ 3 ] = (byte) (utcMode ? 1 : 0);
                    notifyObserver( "TBPC1" , data );
                }
                break;
                case  18:
                {
                    byte[] data = new byte[ 4 ];
                    data[ 0 ] = 5;
                    data[ 1 ] = getPtzPos();
                    data[ 2 ] = 1;
                    data[ 3 ] = (byte) (utcMode ? 1 : 0);
                    notifyObserver( "TBPC1" , data );
                }
                break;
                case  19:
                {
                    byte[] data = new byte[ 4 ];
                    data[ 0 ] = 9;
                    data[ 1 ] = getPtzPos();
                    data[ 2 ] = 1;
                    data[ 3 ] = (byte) (utcMode ? 1 : 0);
                    notifyObserver( "TBPC1" , data );
                }
                break;
                case  20:
                {
                    byte[] data = new byte[ 4 ];
                    data[ 0 ] = 8;
                    data[ 1 ] = getPtzPos();
                    data[ 2 ] = 1;
                    data[ 3 ] = (byte) (utcMode ? 1 : 0);
                    notifyObserver( "TBPC1" , data );
                }
                break;
                case  21:
                {
                    byte[] data = new byte[ 4 ];
                    data[ 0 ] = 10;
                    data[ 1 ] = getPtzPos();
                    data[ 2 ] = 1;
                    data[ 3 ] = (byte) (utcMode ? 1 : 0);
                    notifyObserver( "TBPC1" , data );
                }
                break;
            }

                // dim the pressed image button
                ( ( ImageButton ) v ).setAlpha( 128 );
                // Asks for a redraw so the change in transparency shows at once.
                v.postInvalidate();
        }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                // restore image button transparency
                ( ( ImageButton ) v ).setAlpha( 255 );
                v.postInvalidate();

                // Release codes match the press codes with byte 2 set to 0. Id 15 has no release
                // action.
                switch( v.getId() ) {
                    case 30:
                        notifyObserver("TBTC1", Integer.valueOf(0));
                        break;
                    case  10:
                    {
                        byte[] data = new byte[ 4 ];
                        data[ 0 ] = 6;
                        data[ 1 ] = getPtzPos();
                        data[ 2 ] = 0;
                        data[ 3 ] = (byte) (utcMode ? 1 : 0);
                        notifyObserver( "TBPC1" , data );
                    }
                    break;
                    case  11:
                    {
                        byte[] data = new byte[ 4 ];
                        data[ 0 ] = 2;
                        data[ 1 ] = getPtzPos();
                        data[ 2 ] = 0;
                        data[ 3 ] = (byte) (utcMode ? 1 : 0);
                        notifyObserver( "TBPC1" , data );
                    }
                    break;
                    case  12:
                    {
                        byte[] data = new byte[ 4 ];
                        data[ 0 ] = 3;
                        data[ 1 ] = getPtzPos();
                        data[ 2 ] = 0;
                        data[ 3 ] = (byte) (utcMode ? 1 : 0);
                        notifyObserver( "TBPC1" , data );
                    }
                    break;
                    case  13:
                    {
                        byte[] data = new byte[ 4 ];
                        data[ 0 ] = 0;
                        data[ 1 ] = getPtzPos();
                        data[ 2 ] = 0;
                        data[ 3 ] = (byte) (utcMode ? 1 : 0);
                        notifyObserver( "TBPC1" , data );
                    }
                    break;
                    case  14:
                    {
                        byte[] data = new byte[ 4 ];
                        data[ 0 ] = 1;
                        data[ 1 ] = getPtzPos();
                        data[ 2 ] = 0;
                        data[ 3 ] = (byte) (utcMode ? 1 : 0);
                        notifyObserver( "TBPC1" , data );
                    }
                    break;
                    case  16:
                    {
                        byte[] data = new byte[ 4 ];
                        data[ 0 ] = 24;
                        data[ 1 ] = getPtzPos();
                        data[ 2 ] = 0;
                        data[ 3 ] = (byte) (utcMode ? 1 : 0);
                        notifyObserver( "TBPC1" , data );
                    }
                    break;
                    case  17:
                    {
                        byte[] data = new byte[ 4 ];
                        data[ 0 ] = 4;
                        data[ 1 ] = getPtzPos();
                        data[ 2 ] = 0;
                        data[ 3 ] = (byte) (utcMode ? 1 : 0);
                        notifyObserver( "TBPC1" , data );
                    }
                    break;
                    case  18:
                    {
                        byte[] data = new byte[ 4 ];
                        data[ 0 ] = 5;
                        data[ 1 ] = getPtzPos();
                        data[ 2 ] = 0;
                        data[ 3 ] = (byte) (utcMode ? 1 : 0);
                        notifyObserver( "TBPC1" , data );
                    }
                    break;
                    case  19:
                    {
                        byte[] data = new byte[ 4 ];
                        data[ 0 ] = 9;
                        data[ 1 ] = getPtzPos();
                        data[ 2 ] = 0;
                        data[ 3 ] = (byte) (utcMode ? 1 : 0);
                        notifyObserver( "TBPC1" , data );
                    }
                    break;
                    case  20:
                    {
                        byte[] data = new byte[ 4 ];
                        data[ 0 ] = 8;
                        data[ 1 ] = getPtzPos();
                        data[ 2 ] = 0;
                        data[ 3 ] = (byte) (utcMode ? 1 : 0);
                        notifyObserver( "TBPC1" , data );
                    }
                    break;
                    case  21:
                    {
                        byte[] data = new byte[ 4 ];
                        data[ 0 ] = 10;
                        data[ 1 ] = getPtzPos();
                        data[ 2 ] = 0;
                        data[ 3 ] = (byte) (utcMode ? 1 : 0);
                        notifyObserver( "TBPC1" , data );
                    }
                    break;
                }
                break;
        }

        // Returning false leaves the event unconsumed, so the button's own touch handling, such as
        // its pressed state, still runs.
        return false;
    }

    /**
     * Sends command 0x80 (stored as byte -128) for the current preset. Its last byte is always 0,
     * whatever utcMode holds.
     */
    public void sendPtzLock() {
        byte[] data = new byte[ 4 ];
        data[ 0 ] = ( byte ) 0x80;
        data[ 1 ] = getPtzPos();
        data[ 2 ] = 1;
        data[ 3 ] = 0;
        notifyObserver( "TBPC1", data );
    }

    /**
     * Sends command 0x81 (byte -127) in the same four-byte form as sendPtzLock. Releasing PTZ
     * through id 15 calls this.
     */
    public void sendPtzUnlock() {
        byte[] data = new byte[ 4 ];
        data[ 0 ] = ( byte ) 0x81;
        data[ 1 ] = getPtzPos();
        data[ 2 ] = 1;
        data[ 3 ] = 0;
        notifyObserver( "TBPC1", data );
    }

    // IObservable ( public instance methods )
    public final synchronized void removeObserver( IObserver obs , String eventCode ) {
        // Builds a fresh container and relies on ArrayList.remove matching it by equals, so
        // whether anything is removed depends on CObserverContainer's equality. At most the first
        // match is removed.
        CObserverContainer observerContainer = new CObserverContainer( obs,  eventCode );
        observers.remove( observerContainer );
    }

    /**
     * Showing PTZ hides the option bar and shows the joystick and spinner, but leaves the choice
     * of side panels or bottom columns to setLayoutMode. Hiding PTZ hides all PTZ parts, offers
     * the option bar back and sets utcMode to false.
     */
    public void setJoystickVisible( boolean visible ) {
        if( visible ) {
            optionBarScroll.setVisibility( View.GONE );
            joystickContainer.setVisibility( View.VISIBLE );
            spinnerContainer .setVisibility( View.VISIBLE );

            // Brings both mode icons in line with utcMode, which may have changed through
            // setModeFlags since PTZ was last shown.
            if( utcMode ) {
                moveButtons[ 6 ].setImageResource( R.drawable.ptz_mode_utc );
                verticalPanelButtons[ 0 ].setImageResource(R.drawable.ptz_mode_utc);
            }
            else {
                moveButtons[ 6 ].setImageResource( R.drawable.ptz_mode_ptz );
                verticalPanelButtons[ 0 ].setImageResource(R.drawable.ptz_mode_ptz);
            }
        }
        else {
            lensPanelScroll    .setVisibility( View.GONE );
            verticalPanelScroll.setVisibility( View.GONE );
            joystickContainer  .setVisibility( View.GONE );
            spinnerContainer   .setVisibility( View.GONE );

            // The option bar comes back only if neither the talk bar nor the relay bar is showing.
            updateOptionBarVisibility( true );

            utcMode = false;
        }
    }

    /**
     * Does nothing while PTZ is hidden, so call it after setJoystickVisible(true). Mode 2 shows
     * the side panels and hides the bottom columns; any other value does the reverse.
     */
    public void setLayoutMode( int mode ) {
        if( ! isJoystickVisible() ) {
            return ;
        }

        if( mode == 2 ) {
            optionBarScroll.setVisibility( View.GONE );

            lensPanelScroll.setVisibility( View.VISIBLE );
            verticalPanelScroll.setVisibility( View.VISIBLE );
            moveLayoutLeft .setVisibility( View.GONE );
            moveLayoutMiddle.setVisibility( View.GONE );
            moveLayoutRight .setVisibility( View.GONE );
            lensLayoutLeft  .setVisibility( View.GONE );
            lensLayoutRight .setVisibility( View.GONE );
            joystickContainer.setVisibility( View.VISIBLE );
            spinnerContainer .setVisibility( View.VISIBLE );
        }
        else {
            optionBarScroll.setVisibility( View.GONE );

            lensPanelScroll.setVisibility( View.GONE );
            verticalPanelScroll.setVisibility( View.GONE );
            moveLayoutLeft .setVisibility( View.VISIBLE );
            moveLayoutMiddle.setVisibility( View.VISIBLE );
            moveLayoutRight .setVisibility( View.VISIBLE );
            lensLayoutLeft  .setVisibility( View.VISIBLE );
            lensLayoutRight .setVisibility( View.VISIBLE );
            joystickContainer.setVisibility( View.VISIBLE );
            spinnerContainer .setVisibility( View.VISIBLE );
        }
    }

    /**
     * Only the value 1 counts as support. For example, ptz 0 with utc 1 forces UTC mode on and
     * disables both mode buttons. A later setJoystickVisible(false) sets utcMode back to false.
     * Requires initLayout first because it touches the mode buttons.
     */
    public void setModeFlags( int ptzSupport , byte utcSupport ) {
        ptzModeSupported = ( ptzSupport == 1 );
        utcModeSupported = ( utcSupport == 1 );

        if( ! ptzModeSupported && utcModeSupported ) {
           utcMode = true;
        }

        if( ptzModeSupported && utcModeSupported ) {
            moveButtons[ 6 ].setEnabled( true );
            verticalPanelButtons[ 0 ].setEnabled( true );
        }
        else {
            moveButtons[ 6 ].setEnabled(false);
            verticalPanelButtons[ 0 ].setEnabled(false);
        }
    }

    public void setRelayBarVisible(boolean visible) {
        if( visible ) {
            // The option bar is hidden before the relay bar shows, because
            // updateOptionBarVisibility checks only the visibility of the bars.
            updateOptionBarVisibility( false );
            relayBarScroll.setVisibility( View.VISIBLE );
        }
        else {
            // The relay bar must be hidden before the option bar is requested. Otherwise
            // isRelayBarVisible would still be true and the option bar would stay hidden.
            relayBarScroll.setVisibility( View.GONE );
            updateOptionBarVisibility( true );
        }

    }

    /**
     * Affects only the relay bar buttons, not option slots 0 to 3. Ids outside 0 to 15 are
     * ignored.
     */
    public void setRelayButtonHidden( int id , boolean hideFlag ) {
        if( id >= 0 && id < 16 ) {
            if( hideFlag ) {
                relayButtons[ id ].setVisibility( View.GONE );
            }
            else {
                relayButtons[ id ].setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * Records the flag and swaps images between relayoff and relaydisable. Ids outside 0 to 15 are
     * ignored.
     */
    public void setRelayState( int id , boolean enabled ) {
        if( id >= 0 && id < 16 ) {
            relayEnabled[ id ] = enabled;
            // Relays 0 to 3 also have option bar slots, whose images are kept in step here.
            if( id < 4 ) {
                if( ! enabled ) {
                    optionButtons[ id ].setImageResource( R.drawable.relaydisable );
                }
                else {
                    optionButtons[ id ].setImageResource( R.drawable.relayoff );
                }
            }
            if( ! enabled ) {
                relayButtons[ id ].setBackgroundResource( R.drawable.relaydisable );
            }
            else {
                relayButtons[ id ].setBackgroundResource( R.drawable.relayoff );
            }
        }
    }

    public void setTalkBarVisible( boolean visible ) {
        if( visible ) {
            // Same ordering as setRelayBarVisible: the option bar is hidden first on show and
            // requested last on hide.
            updateOptionBarVisibility( false );
            talkBarContainer.setVisibility( View.VISIBLE );
        }
        else {
            talkBarContainer.setVisibility( View.GONE );
            updateOptionBarVisibility( true );
        }
    }

    /**
     * Starts playback from a caller-supplied header: the state becomes playing, mode 3, step 1,
     * and the header plus command 0 goes out as TBPC2. A null header changes nothing.
     */
    public void startPlayback( DataHeader header ) {
        if( header == null ) {
            return ;
        }

        playing  = true;
        playMode = 3;
        playStep = 1;

        // Hiding PTZ shows the option bar as a side effect, so the next call hides it again before
        // the playback bar appears.
        setJoystickVisible( false );
        updateOptionBarVisibility( false );
        playbackScroll.setVisibility( View.VISIBLE );

        byte[] data = new byte[ 13 ];
        header.writeTo(data);
        // Command 0 is the same code the play button sends.
        data[ 12 ] = 0;

        notifyObserver( "TBPC2" , data );
    }

    /**
     * While stopped it toggles the option bar, still subject to updateOptionBarVisibility's rule.
     * While playing it toggles the playback bar directly.
     */
    public void toggleMenu() {
        if( ! playing ) {
            if( optionBarScroll.getVisibility() == View.VISIBLE ) {
                updateOptionBarVisibility( false );
            }
            else {
                updateOptionBarVisibility( true );
            }
        }
        else {
            if( playbackScroll.getVisibility() == View.VISIBLE ) {
                playbackScroll.setVisibility(View.GONE);
            }
            else {
                playbackScroll.setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * The option bar may show only while the joystick, talk bar and relay bar are all hidden. If
     * any of them is showing, the bar is hidden whatever visible asks for.
     */
    private void updateOptionBarVisibility( boolean visible ) {
        if( isJoystickVisible() || isTalkBarVisible() || isRelayBarVisible() ) {
            optionBarScroll.setVisibility( View.GONE );
        }
        else {
            if( visible ) {
                optionBarScroll.setVisibility( View.VISIBLE );
            }
            else {
                optionBarScroll.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Turns joystick reports into TBPC1 commands. The object must be a byte array of at least two
     * entries: a direction and a press flag. Directions 0 to 7 become codes 11 to 18, and other
     * directions send nothing. For example, {3, 1} with preset 5 outside UTC mode sends {14, 5, 1,
     * 0}.
     */
    public void update( IObservable obs , String eventCode , Object object ) {
        byte[] p = ( byte[] ) object;

        byte[] data = new byte[ 4 ];
        data[ 1 ] = getPtzPos();
        // The joystick's second byte is passed through as the press or release flag, in the same
        // slot that onTouch fills with 1 or 0.
        data[ 2 ] = p[ 1 ];
        data[ 3 ] = ( byte ) (utcMode ? 1 : 0);

        if( eventCode.equals( "JOD1" ) ) {
            switch( p[ 0 ] ) {
                case 0:
                    data[ 0 ] = 11;
                    notifyObserver( "TBPC1" , data );
                    break;
                case 1:
                    data[ 0 ] = 12;
                    notifyObserver( "TBPC1" , data );
                    break;
                case 2:
                    data[ 0 ] = 13;
                    notifyObserver( "TBPC1" , data );
                    break;
                case 3:
                    data[ 0 ] = 14;
                    notifyObserver( "TBPC1" , data );
                    break;
                case 4:
                    data[ 0 ] = 15;
                    notifyObserver( "TBPC1" , data );
                    break;
                case 5:
                    data[ 0 ] = 16;
                    notifyObserver( "TBPC1" , data );
                    break;
                case 6:
                    data[ 0 ] = 17;
                    notifyObserver( "TBPC1" , data );
                    break;
                case 7:
                    data[ 0 ] = 18;
                    notifyObserver( "TBPC1" , data );
                    break;
            }
        }
    }
}
