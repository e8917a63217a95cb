package com.cydara.mmi.ink.res;

import android.graphics.drawable.Drawable;

public class R {
	public R() {
		
	}

	
	public static final class drawable {
		
	
		public static Drawable mike_ready = null;
		public static Drawable mike_record = null;
		
		
		
		static
        {
            try
            {
                // attempt to load the desired default image
                drawable.initialize();
            }
            catch(Exception ex)
            {               
                
                ex.printStackTrace();
            }
        }


		private static void initialize() {
			
			try
            {
                
                drawable.mike_ready = ResourceUtils.getBitmapDrawable("/drawable/mike_ready.png", true);
                drawable.mike_record = ResourceUtils.getBitmapDrawable("/drawable/mike_record.png", true);
                
                
            }
            catch(Exception ex)
            {
               
                ex.printStackTrace();
            }
		}
		
		
	};

	public static final class string {
	 public static String bookmark_added_notification = "Bookmark Saved.";
	 public static String bookmark_deleted_notification = "Bookmark Deleted";
	
	
	};
	public static final class id {
		// App-specific bitmap definitions
		 public static final int logo = 2131034227;
		 public static final int send = 2131034209;
		 public static final int trash = 2131034226;

		 // color definitions

		 public static final int black = 2131165309;
		 public static final int white = 2131165308;
		 public static final int purple = 2131165310;
		 public static final int blue = 2131165311;
		 public static final int green = 2131165312;
		 public static final int yellow = 2131165313;
		 public static final int orange = 2131165314;
		 public static final int red = 2131165315;

		    // id definitions

		 public static final int InkCanvas_Layout = 2131165222;
		 public static  final int delete = 2131165338;
		 public static final int layout_preview = 2131165213;
		 public static  final int inkcanvas_id = 2131165231;

		 public static final int mike_ready = 2131165301;
		 public static final int title = 2131165303;
		 public static final int brush = 2131165302;
		 public static final int save = 2131165304;
		 public static final int undo = 2131165305;
		 public static final int layout_dialog = 2131165306;
		 public static final int layout_panel = 2131165307;

		  public static final int top = 2131165318;
		  public static final int bottom = 2131165316;
		  public static final int ok = 2131165317;
		  public static final int text_title = 2131165319;
		  public static final int home = 2131165320;
		  public static  final int stop = 2131165321;
		  public static final int review = 2131165322;

		  public static final int Cueme_Layout = 2131165242;
		  public static final int previewText = 2131558525;
		  public static final int text = 2131558524;
		  public static final int sliderText = 2131558535;
		  public static final int seekBar = 2131558536;
          public static final int previewPanel = 2131624070;
          public static  final int close_btn = 133197825;


          public  final static int button_retake = 2131165186;

		  public static final int inkcanvas_preview = 2131165188;

		  public static final int image_logo = 2131165187;
          public  final static int layout_photosaved = 2131165190;

          public static final int button_use = 2131165215;
          public static final int preview = 2131558534;
          public  static final  int button_preview= 2131165189;



          public static final int bottom_bar = 2131165300;

          // the layout's canvas placeholder, toolbar, cut and menu button
          public static final int placeholder = 2131165323;
          public static final int toolbar = 2131165324;
          public static final int cut = 2131165325;
          public static final int menu = 2131165326;

          public  static final  int top_bar = 2131165214;




    }



}
