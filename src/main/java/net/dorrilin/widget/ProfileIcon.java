/*
 * Shows a profile badge that is either a person's initials on a background view or a network image
 * holding a person's photo or an organization's image. The size, type, initials and image URLs
 * come from XML attributes in inflateView or from init, and both paths end in loadView. loadView
 * picks the visible child and gives the image view its URL. onMeasure forces the view and every
 * child to the configured size. Image loads share one static bitmap cache across all instances.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NY19000966.schoolwires.mobile.R;

import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.widget.PLNetworkImageView;

public class ProfileIcon extends LinearLayout {

	public enum ProfileType {
	    Person,
	    Organization
	}
	
	private static String namespace = "http://schemas.android.com/apk/res";

	final int BORDER_FRAME_WIDTH = 6;
	final Point POINTZERO = new Point(0, 0);
	final Point DEFAULT_PORTRAIT_CROP_OFFSET = new Point(0, 20);
	final int ROUNDED_RADIUS = 12;

	/**
	 * Static, so every ProfileIcon reuses the same cached bitmaps.
	 */
	private static LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
	/**
	 * Guards inflateView so the layout is inflated and the attributes are read only once per
	 * instance.
	 */
	private boolean isInitialized = false;
	/**
	 * Pixel size from the attributes, applied both in the layout params and in onMeasure.
	 */
	private int height;
	private int width;
	private ProfileType profileType;

	private String initials;
	private String personPhotoUrl;
	private String organizationImageUrl;
	
	private PLNetworkImageView messageImage;
	private TextView messageInitials;
	private View messageInitialsBackground;
	private View profileLayout;

	public ProfileIcon(Context context) {
		// This constructor inflates and looks up the child views for init; size and profile type
		// stay unset.
		super(context);
		//this allows us to inflate the rootView from XML instead of doing it here programmatically
		LayoutInflater.from(context).inflate(R.layout.profile_icon, this);
		messageInitialsBackground = findViewById(R.id.message_initials_background);
		messageInitials = findViewById(R.id.message_initials);
		messageImage = findViewById(R.id.message_image);
		profileLayout = findViewById(R.id.profile_icon);
	}

	public ProfileIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView(context, attrs);
	}

	public ProfileIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateView(context, attrs);
	}

	protected void inflateView(Context context, AttributeSet attrs) {
		if (!isInitialized) {
			LayoutInflater.from(context).inflate(R.layout.profile_icon, this);

			messageInitialsBackground = findViewById(R.id.message_initials_background);
			messageInitials = findViewById(R.id.message_initials);
			messageImage = findViewById(R.id.message_image);
			profileLayout = findViewById(R.id.profile_icon);

			isInitialized = true;
			// Reads the ProfileIcon styleable attributes; a missing dimension gives 0 and a
			// missing string gives null.
			TypedArray style = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProfileIcon, 0, 0);
	        
	        try {
	        	height = style.getDimensionPixelSize(R.styleable.ProfileIcon_profileHeight, 0);
	        	width = style.getDimensionPixelSize(R.styleable.ProfileIcon_profileWidth, 0);
	        	String type = style.getString(R.styleable.ProfileIcon_profileType);
	        	initials = style.getString(R.styleable.ProfileIcon_profileInitials);
	        	personPhotoUrl = style.getString(R.styleable.ProfileIcon_profilePerson);
	        	organizationImageUrl = style.getString(R.styleable.ProfileIcon_profileOrganization);
	        	// valueOf throws for a missing or unknown type; the catch then leaves the type unset.
	        	profileType = ProfileType.valueOf(type);

	        }catch (Exception e){
	        	e.printStackTrace();
	        }
	        finally {
	        	// The TypedArray is recycled whether or not parsing failed.
	        	style.recycle();
	        }
		}
		// Runs even when the guard skipped inflation, refreshing the children from the current
		// fields.
		loadView();

        // Applies the attribute size as layout params, creating LinearLayout params when none are
        // set yet.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getLayoutParams();
        if(params == null)
            this.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        else {
        	params.height = height;
        	params.width = width;
        	this.setLayoutParams(params);
        }
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super runs the normal measure, then the result is replaced by the attribute size
		// regardless of the parent's specs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.setMeasuredDimension(width, height);
		
        int count = getChildCount();
        for(int index = 0; index < count; ++index) {
            final View child = getChildAt(index);
            // Each child is measured to exactly that size so it fills the icon.
            child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
	}

	public boolean isEmpty(String string){
		// True for null or zero-length strings.
		return (string == null || string == "" || string.isEmpty());
	}

	public void loadView() {
		
		//skip the expensive loading in the layout editor
		if (isInEditMode()){
			//a little more hinky processing in the graphical layout mode so we can see what is going on
			if (height != 0){
	            // In the layout editor, the inner profile layout gets the attribute size so the
	            // preview shows it.
	            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) profileLayout.getLayoutParams();
	            params.height = height;
	            params.width = width;
	            profileLayout.setLayoutParams(params);
	            
	            if (profileType == ProfileType.Person) {
					messageInitials.setText(initials);
					messageImage.setVisibility(View.GONE);
					messageInitialsBackground.setVisibility(View.VISIBLE);
				} else {
					messageImage.setImageResource(net.dorrilin.common.R.drawable.rewrite_ic_org_default);
				}
            }
			return;
		}
				
		// Width over height, e.g. 1.5 for 90x60; zero height gives 1.0.
		float aspect = (height == 0) ? 1.0f : (float) width / height;
		if (profileType == ProfileType.Person) {
			if (isEmpty(personPhotoUrl)) {
				// Empty initials fall back to n/a, and the field keeps that value for later loads.
				if(isEmpty(initials))
					initials = "n/a";
				messageInitials.setText(initials);
				messageImage.setVisibility(View.GONE);
				messageInitialsBackground.setVisibility(View.VISIBLE);
			} else {
				// For a photo, passes the aspect, the portrait crop offset (0, 20) and top-centre
				// gravity to the image view, plus a white border of width 6.
				messageImage.setOval(aspect, DEFAULT_PORTRAIT_CROP_OFFSET, PLBitmapLoader.Gravity.TOPCENTER);
				messageImage.setBorder(BORDER_FRAME_WIDTH,Color.WHITE);
				if (isInEditMode()){
					messageImage.setImageResource(net.dorrilin.common.R.drawable.ic_contact_picture);
					messageImage.setBackgroundResource(net.dorrilin.common.R.drawable.rounded_textview_background);
				}else{
					messageImage.setCache(cache);
					messageImage.setDefaultImageResId(R.drawable.account_default);
					// The photo is loaded through the shared bitmap cache.
					messageImage.overwriteImageUrl(personPhotoUrl);
				}
				messageImage.setVisibility(View.VISIBLE);
				messageInitialsBackground.setVisibility(View.GONE);
			}
		} else {
			// Covers the organization type and an unset type: the image view is shown, with the
			// default organization drawable when there is no URL.
			messageImage.setVisibility(View.VISIBLE);
			messageInitialsBackground.setVisibility(View.GONE);
			messageImage.setOval(aspect, DEFAULT_PORTRAIT_CROP_OFFSET, PLBitmapLoader.Gravity.TOPCENTER);
			messageImage.setBorder(BORDER_FRAME_WIDTH,Color.WHITE);
			if (isEmpty(organizationImageUrl)) {
				messageImage.setImageResource(net.dorrilin.common.R.drawable.rewrite_ic_org_default);
			} else {
				if (isInEditMode()){
					messageImage.setImageResource(net.dorrilin.common.R.drawable.ic_contact_picture);
				}else{
					messageImage.setCache(cache);	
					messageImage.setDefaultImageResId(net.dorrilin.common.R.drawable.rewrite_ic_org_default);
					messageImage.overwriteImageUrl(organizationImageUrl);
				}
			}
		}
	}
	
	public void init(String initials, String personPhotoUrl, String organizationImageUrl){
		// Organization only when both initials and photo URL are empty; otherwise a person, even
		// without a photo.
		if (isEmpty(initials) && isEmpty(personPhotoUrl)){
			profileType = ProfileType.Organization;
		}else{
			profileType = ProfileType.Person;
		}
		// Fields are stored after the type is chosen, and loadView redraws from them; the type
		// chosen here replaces any type read from attributes.
		this.initials = initials;
		this.personPhotoUrl = personPhotoUrl;
		this.organizationImageUrl = organizationImageUrl;
		loadView();
	}
}
