/*
 * A dialog that picks a brush colour from eight fixed swatches and a brush thickness from a seek
 * bar. It builds a name-to-colour table when it is constructed, inflates a classpath XML layout in
 * onCreate, and wires its package-visible buttons to ColorButtonListener, its seek bar to
 * ThicknessSeekBarListener and its OK button to OkButtonListener. Those listeners call back into
 * setPreviewColor and setBrushSize and forward each change to the BrushChangeListener right away.
 * Those two setters touch views that exist only after onCreate has run.
 */
package com.cydara.mmi.ink.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.cydara.android.view.LayoutInflator;
import com.cydara.mmi.ink.res.R;
import com.cydara.mmi.log.Logger;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Sizes are given in dp and converted to pixels using the screen density read in onCreate.
 */
public final class ColorDialog extends Dialog {

  //~~ Static fields/initializers ---------------------------------------------

  private static String WHITE_HEX = "#FFFFFF";
  private static String BLACK_HEX = "#000000";
  private static String GREEN_HEX = "#669900";
  private static String RED_HEX = "#CC0000";
  private static String BLUE_HEX = "#0099CC";
  private static String ORANGE_HEX = "#FF8800";
  private static String PURPLE_HEX = "#AA66CC";
  private static String YELLOW_HEX = "#FFFF00";

  //~~ Instance fields --------------------------------------------------------

  Hashtable colorMap = new Hashtable();
  /**
   * Package-visible so that OkButtonListener can log through it.
   */
  Logger logger = null;
  /**
   * The button fields stay null until onCreate. ColorButtonListener compares clicked views against
   * them by identity.
   */
  Button whiteButton = null;
  Button blackButton = null;
  Button greenButton = null;
  Button redButton = null;
  Button blueButton = null;
  Button orangeButton = null;
  Button purpleButton = null;
  Button yellowButton = null;
  /**
   * The name label and the preview strip below are written by setPreviewColor, and the size label
   * by setBrushSize.
   */
  private TextView colorNameText = null;
  private TextView brushSizeText = null;
  private View previewView = null;
  private int brushColor = Color.BLACK;
  private int brushSize = 2;
  /**
   * The label shown for the starting colour. The constructor replaces it with the table key or
   * with the raw number.
   */
  private String colorName = "Black";
  /**
   * One listener instance serves all eight colour buttons.
   */
  private View.OnClickListener buttonClickListener = new ColorButtonListener(this);
  private Context context;
  /**
   * The callback that receives colour and thickness changes. It may be null, and the listeners
   * check for that.
   */
  BrushChangeListener colorListener;

  //~~ Constructors -----------------------------------------------------------

  public ColorDialog(Context context, BrushChangeListener colorListener, int brushColor, int brushSize, Logger logger) {
    // Fills colorMap and works out the starting colour label. No views exist yet, so nothing here
    // touches the layout.
    super(context);
    this.context = context;
    this.logger = logger;
    this.colorListener = colorListener;
    this.brushColor = brushColor;
    this.brushSize = brushSize;
    logger.debug("ColorDialog : constructor() : begin");

    // Color.parseColor on a six-digit hex string gives an opaque ARGB int, so "#000000" becomes
    // 0xFF000000, the same value as Color.BLACK.
    try {
      colorMap.put("White", Color.parseColor(WHITE_HEX));
      colorMap.put("Black", Color.parseColor(BLACK_HEX));
      colorMap.put("Green", Color.parseColor(GREEN_HEX));
      colorMap.put("Red", Color.parseColor(RED_HEX));
      colorMap.put("Blue", Color.parseColor(BLUE_HEX));
      colorMap.put("Orange", Color.parseColor(ORANGE_HEX));
      colorMap.put("Purple", Color.parseColor(PURPLE_HEX));
      colorMap.put("Yellow", Color.parseColor(YELLOW_HEX));
    }
    catch (Exception ex) {
      // A parse failure is logged with the brush colour as its only detail, and construction goes
      // on with whatever entries were added.
      logger.error("", brushColor);
    }

    // Hashtable.contains tests values, not keys. The int is boxed and compared by equals. For
    // example, Color.BLACK is found, and the key search below sets colorName to "Black".
    if (colorMap.contains(this.brushColor)) {
      Enumeration e = colorMap.keys();

      String key = "";

      while (e.hasMoreElements()) {
        key = (String) e.nextElement();

        if (((Integer) colorMap.get(key)).intValue() == this.brushColor) {
          colorName = key;

          break;
        }
      }
    }
    else {
      // Colours outside the table are labelled with their signed decimal value. For example,
      // 0xFF123456 shows as -15584170.
      colorName = "" + this.brushColor;
    }

    logger.debug("ColorDialog : constructor() : from inkshell : brush color=%d  colorName=%s  size=%d ", this.brushColor,
        colorName, this.brushSize);
  }

  //~~ Methods ----------------------------------------------------------------

  final void setBrushSize(int size) {
    // The preview strip's height is set straight in pixels from the brush size, without dp
    // scaling. This must not run before onCreate, because previewView is still null then.
    this.previewView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, size));
    this.brushSizeText.setText("Brush Size : " + size);
  }

  /**
   * The name is drawn in its own colour, and the preview strip is filled with the same value.
   */
  final void setPreviewColor(String colorName, int colorValue) {
    this.colorNameText.setText(colorName);
    this.colorNameText.setTextColor(colorValue);
    this.previewView.setBackgroundColor(colorValue);
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    logger.debug("ColorDialog : oncreate() :  begin");
    super.onCreate(savedInstanceState);
    // Android requires window features to be requested before content is set, so this must come
    // before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.gravity = Gravity.CENTER;
    getWindow().setAttributes(lp);
    // A transparent window background lets only the inflated layout show.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    logger.debug("ColorDialog : oncreate() : loading /layout/color_picker.xml ...");

    // The layout is read from the classpath, not from Android resources. If it is missing, the
    // stream is null, and the log line below records that.
    InputStream is = getClass().getResourceAsStream("/layout/color_picker.xml");

    logger.debug("ColorDialog : oncreate() : loading /layout/color_picker.xml ...done: is=" + is);

    LayoutInflator layoutInflator = new LayoutInflator(context, getClass());

    logger.debug("ColorDialog : oncreate() : inflaing layout xml...");

    // The custom inflater builds the view tree from the stream, and the ids looked up below come
    // from the same R class.
    View v = layoutInflator.inflate(is, null, R.class, false);

    logger.debug("ColorDialog : oncreate() : inflaing layout xml...done : view=" + v);
    setContentView(v);

    // The density turns the dp values below into pixels.
    float density = getContext().getResources().getDisplayMetrics().density;

    // Each swatch gets the shared listener and a 48 dp square with a 5 dp margin. For example, at
    // density 1.5 that is a 72 px square with an 8 px margin.
    whiteButton = (Button) findViewById(com.cydara.mmi.ink.res.R.id.white);
    whiteButton.setOnClickListener(buttonClickListener);
    styleButton(whiteButton, 48, density);
    blackButton = (Button) findViewById(com.cydara.mmi.ink.res.R.id.black);
    blackButton.setOnClickListener(buttonClickListener);
    styleButton(blackButton, 48, density);
    greenButton = (Button) findViewById(com.cydara.mmi.ink.res.R.id.green);
    greenButton.setOnClickListener(buttonClickListener);
    styleButton(greenButton, 48, density);
    redButton = (Button) findViewById(com.cydara.mmi.ink.res.R.id.red);
    redButton.setOnClickListener(buttonClickListener);
    styleButton(redButton, 48, density);
    blueButton = (Button) findViewById(com.cydara.mmi.ink.res.R.id.blue);
    blueButton.setOnClickListener(buttonClickListener);
    styleButton(blueButton, 48, density);
    orangeButton = (Button) findViewById(com.cydara.mmi.ink.res.R.id.orange);
    orangeButton.setOnClickListener(buttonClickListener);
    styleButton(orangeButton, 48, density);
    purpleButton = (Button) findViewById(com.cydara.mmi.ink.res.R.id.purple);
    purpleButton.setOnClickListener(buttonClickListener);
    styleButton(purpleButton, 48, density);
    yellowButton = (Button) findViewById(com.cydara.mmi.ink.res.R.id.yellow);
    yellowButton.setOnClickListener(buttonClickListener);
    styleButton(yellowButton, 48, density);

    // The existing layout params are edited in place rather than replaced, which assumes this
    // view's parent is a LinearLayout.
    LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) findViewById(
        com.cydara.mmi.ink.res.R.id.top).getLayoutParams();
    topParams.setMargins(toDp(5, density), toDp(5, density), toDp(5, density), toDp(5, density));

    TextView titleText = (TextView) findViewById(com.cydara.mmi.ink.res.R.id.text);
    titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
    titleText.setTextColor(Color.parseColor(BLACK_HEX));
    colorNameText = (TextView) findViewById(com.cydara.mmi.ink.res.R.id.previewText);
    colorNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
    brushSizeText = (TextView) findViewById(com.cydara.mmi.ink.res.R.id.sliderText);
    brushSizeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
    brushSizeText.setTextColor(Color.parseColor(BLACK_HEX));

    LinearLayout.LayoutParams brushParams = (LinearLayout.LayoutParams) brushSizeText.getLayoutParams();
    brushParams.setMargins(toDp(5, density), toDp(5, density), toDp(5, density), toDp(5, density));

    LinearLayout.LayoutParams previewParams = (LinearLayout.LayoutParams) findViewById(
        com.cydara.mmi.ink.res.R.id.previewPanel).getLayoutParams();
    // Sets the panel that holds the preview strip to 10 dp high. The strip inside it gets its own
    // height from setBrushSize.
    previewParams.height = toDp(10, density);
    previewParams.setMargins(toDp(25, density), toDp(10, density), toDp(25, density), toDp(10, density));
    previewView = (View) findViewById(com.cydara.mmi.ink.res.R.id.preview);

    SeekBar thicknessSeekBar = (SeekBar) findViewById(com.cydara.mmi.ink.res.R.id.seekBar);
    // Setting progress before max means the default max applies first, and setMax(30) then clamps
    // it. A brush size of 40 ends at 30. The listener is attached afterwards, so this initial
    // value does not reach thicknessChanged.
    thicknessSeekBar.setProgress(brushSize);
    thicknessSeekBar.setMax(30);
    LinearLayout.LayoutParams thicknessParams = (LinearLayout.LayoutParams) thicknessSeekBar.getLayoutParams();
    thicknessParams.setMargins(toDp(5, density), toDp(5, density), toDp(5, density), toDp(5, density));
    thicknessSeekBar.setOnSeekBarChangeListener(new ThicknessSeekBarListener(this));

    Button okButton = (Button) findViewById(com.cydara.mmi.ink.res.R.id.ok);
    okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
    okButton.setWidth(toDp(72, density));
    okButton.setTextColor(Color.parseColor(BLACK_HEX));

    LinearLayout.LayoutParams okButtonParams = (LinearLayout.LayoutParams) okButton.getLayoutParams();
    okButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
    // OK only closes the dialog, because changes were already forwarded as they happened.
    okButton.setOnClickListener(new OkButtonListener(this));
    // These run last because they need colorNameText and previewView, which are assigned above.
    setPreviewColor(colorName, brushColor);
    setBrushSize(brushSize);
    logger.debug("ColorDialog : oncreate() :  end.");

    return;
  }

  /**
   * Multiplies by the density and adds 0.5 before truncating, so positive results round to the
   * nearest pixel. For example, 5 at density 1.5 gives 8.
   */
  private static int toDp(int px, float density) {
    return (int) ((px * density) + 0.5f);
  }

  /**
   * Uses TableRow layout params, so the swatch buttons are expected to sit inside table rows. The
   * size and the fixed 5 dp margin use the same rounding as toDp.
   */
  private static void styleButton(Button b, int sizeInDp, float scale) {
    int size = (int) ((sizeInDp * scale) + 0.5f);
    TableRow.LayoutParams params = new TableRow.LayoutParams(size, size);
    int margin = (int) ((5 * scale) + 0.5f);
    params.setMargins(margin, margin, margin, margin);
    b.setLayoutParams(params);
  }
}
