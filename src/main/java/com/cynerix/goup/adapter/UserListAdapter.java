/*
 * Shows a list of User records as rows with photo, full name, gender, age, height and weight, and
 * highlights the user held by the Session. Rows are recycled through a TagView holder stored as
 * the view's tag. Stored weight and height are read in the units given by the constructor's
 * Settings, and shown in metric or imperial depending on its distanceUnit. deleteItem removes a
 * user from UserManager and from this list, then makes the first remaining user the session user,
 * or clears the session when none is left.
 */
package com.cynerix.goup.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.UIUtils;

import java.util.List;

public class UserListAdapter extends BaseAdapter 
{	
	private Context context;
	private List<User> userList;
	private Settings settings;

	private LayoutInflater myAdapterLayoutInflater;  

	public UserListAdapter(Context context, List<User> userList, Settings settings) 
	{
		this.context = context;
		myAdapterLayoutInflater = LayoutInflater.from(context);
		this.userList = userList;
		// A null argument is replaced by a default Settings, so getView can read settings without
		// a null check.
		this.settings = settings == null?new Settings():settings;
	}

	@Override
	public int getCount() 
	{
		return userList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Every row reports id 0.
		return 0;
	}   

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View vi;
		TagView holder;
		if (convertView == null) 
		{
			vi = myAdapterLayoutInflater.inflate(R.layout.user_list_row, null);
			ImageView imageView = (ImageView) vi.findViewById(R.id.userImage);
			TextView userName = (TextView) vi.findViewById(R.id.userName);
			TextView userGender = (TextView) vi.findViewById(R.id.userGender);
			TextView userHeight = (TextView) vi.findViewById(R.id.userHeight);
			TextView userAge = (TextView) vi.findViewById(R.id.userAge);
			TextView userWeight = (TextView) vi.findViewById(R.id.userWeight);
			holder = new TagView(context, imageView, userName, userGender, userHeight, userAge, userWeight, position);
			vi.setTag(holder);
		}
		else 
		{
			vi = convertView;
			holder = (TagView) vi.getTag();
		}
		// Refreshed on every bind, so getPosition gives the position the recycled row shows now.
		holder.row_number = position;

		User user = userList.get(position);
		String fullName = user.firstName + " " + user.lastName;
		holder.fullName.setText(fullName);
		
		//set user's image
		java.io.File photoUserPath = AndUtils.getPhotoPathFromUserId(context, user.userID);
		// The photo is loaded to fit 204 by 115. When the loader returns null, a gender-based
		// default photo at 174 by 204 is used.
		Bitmap bitmap = UIUtils.loadPhotoFromPathAndFitSize(photoUserPath, 102*2, 115);
		if (bitmap == null) 
		{
			bitmap = UIUtils.loadDefaultPhoto(context, user.gender, 87*2, 102*2);
		}
		holder.image.setImageBitmap(bitmap);
		
		// MALE is written first and replaced only for FEMALE, so any other gender value shows
		// MALE.
		holder.gender.setText(context.getResources().getText(R.string.GENDER) + " : " + context.getResources().getText(R.string.MALE));
		if (user.gender == User.Gender.FEMALE) 
		{
			holder.gender.setText(context.getResources().getText(R.string.GENDER) + " : " + context.getResources().getText(R.string.FEMALE));
		}
		
		int weightKg, weightLb, heightCm, heightInch;
		// user.weight is stored in weightUnit, and the other unit is derived. The (int) cast
		// truncates, so 154.9 becomes 154.
		if (settings.weightUnit == Settings.WeightUnit.KG) 
		{
			weightKg = user.weight;
			weightLb = (int) AndUtils.kgConvertToLb(user.weight);
		} 
		else 
		{
			weightKg = (int) AndUtils.lbConvertToKG(user.weight);
			weightLb = user.weight;
		}
		
		// Same scheme for height: user.height is stored in heightUnit, and the converted value is
		// truncated by the cast.
		if (settings.heightUnit == Settings.HeightUnit.CM) 
		{
			heightCm = user.height;
			heightInch = (int) AndUtils.cmConvertToInch(user.height);
		} 
		else 
		{
			heightCm = (int) AndUtils.inchConvertToCM(user.height);
			heightInch = user.height;
		}
		
		holder.height.setText(context.getResources().getText(R.string.HEIGHT) + " : " + heightCm + " " + context.getResources().getText(R.string.CM));
		
		holder.age.setText(context.getResources().getText(R.string.AGE) + " : " + user.getAge());
		holder.weight.setText(context.getResources().getText(R.string.WEIGHT) + " : " + weightKg + " " + context.getResources().getText(R.string.kg_in_upper));

		// The unit shown follows distanceUnit only: MILE shows lb and feet/inches, otherwise the
		// kg and cm text set above stays.
		if (settings.distanceUnit == Settings.DistanceUnit.MILE) 
		{
			holder.weight.setText(context.getResources().getText(R.string.WEIGHT) + " : " + weightLb + " " + context.getResources().getText(R.string.lb_in_upper));
			holder.height.setText(context.getResources().getText(R.string.HEIGHT) + " : " + AndUtils.ftLongStringFromInch(heightInch, context));
		}
		
		System.out.println("image width:"+holder.image.getLayoutParams().width+", height:"+holder.image.getLayoutParams().height);
		
		//highlight User cell
		Session session = Session.getInstance();
		User sessionUser = session.user;
		// Every row is reset to the "off" look first and then overridden for the session user.
		// Without this, recycled views would keep a previous highlight.
		vi.setBackground(context.getResources().getDrawable(R.drawable.list_cell_off));
		holder.gender.setTextColor(context.getResources().getColor(R.color.timex_dark_gray2));
		holder.height.setTextColor(context.getResources().getColor(R.color.timex_dark_gray2));
		holder.age.setTextColor(context.getResources().getColor(R.color.timex_dark_gray2));
		holder.weight.setTextColor(context.getResources().getColor(R.color.timex_dark_gray2));
		// Users are matched by userID, not by object identity.
		if (sessionUser != null && user.userID == sessionUser.userID) 
		{
			vi.setBackground(context.getResources().getDrawable(R.drawable.list_cell_on));
			holder.gender.setTextColor(Color.WHITE);
			holder.height.setTextColor(Color.WHITE);
			holder.age.setTextColor(Color.WHITE);
			holder.weight.setTextColor(Color.WHITE);
			System.out.println("user.userid:" + user.userID + ", Session.getInstance().user.userID:" + Session.getInstance().user.userID);
		}
		return vi;
	}

	public class TagView 
	{
		Context tagContext;
		ImageView image;
		TextView fullName;
		TextView gender;
		TextView height;
		TextView age;
		TextView weight;
		int row_number;
		int colorCode = 0xff525252;

		/**
		 * Holds the row's views; the constructor applies font, size and grey text colour once per
		 * inflated row.
		 */
		public TagView(Context context, ImageView imageView, TextView userName, TextView userGender, TextView userHeight, TextView userAge, TextView userWeight, int row_number) 
		{
			this.tagContext = context;
			this.image = imageView;
			this.fullName = userName;
			this.gender = userGender;
			this.height = userHeight;
			this.age = userAge;
			this.weight = userWeight;
			this.row_number = row_number;

			Typeface font = null;
			if (AndUtils.isEnLanguage()) 
			{
				font = Typeface.createFromAsset(tagContext.getAssets(), "fonts/Gotham-Medium.ttf");
				this.gender.setTypeface(font);
				this.height.setTypeface(font);
				this.age.setTypeface(font);
				this.weight.setTypeface(font);
				this.fullName.setTypeface(font);
			}
			else 
			{
				this.gender.setTypeface(null, Typeface.BOLD);
				this.height.setTypeface(null, Typeface.BOLD);
				this.age.setTypeface(null, Typeface.BOLD);
				this.weight.setTypeface(null, Typeface.BOLD);
				this.fullName.setTypeface(null, Typeface.BOLD);
				
				this.gender.setTextSize(11);
				this.height.setTextSize(11);
				this.age.setTextSize(11);
				this.weight.setTextSize(11);
				this.fullName.setTextSize(18);
			}
					
			this.gender.setTextColor(tagContext.getResources().getColor(R.color.timex_dark_gray2));
			this.height.setTextColor(tagContext.getResources().getColor(R.color.timex_dark_gray2));
			this.age.setTextColor(tagContext.getResources().getColor(R.color.timex_dark_gray2));
			this.weight.setTextColor(tagContext.getResources().getColor(R.color.timex_dark_gray2));
		}

		/**
		 * Reads back whatever text was last bound to the name view.
		 */
		public String getName() 
		{
			return fullName.getText().toString();
		}

		/**
		 * Returns the position the row shows now; getView updates it on every bind.
		 */
		public Integer getPosition() 
		{
			return row_number;
		}
	}
	
	/**
	 * The user is fetched before removal, so an out-of-range position throws before anything is
	 * deleted. The user is deleted in UserManager first, then removed from the list this adapter
	 * shares with its caller, and the list is told to redraw.
	 */
	public void deleteItem(int position)
	{
		User removedUser = (User) getItem(position);
		UserManager.getInstance().deleteUser(removedUser.userID);
		
		userList.remove(position);  
		notifyDataSetChanged();
		
		// The first remaining user becomes the session user even when the deleted user was not the
		// current one.
		if (getCount() > 0) 
		{
			User user = (User) getItem(0);
			Session session = Session.getInstance();
			session.setPreferenceUserID(user.userID);
			session.loadUser();
		} 
		else 
		{
			Session.getInstance().clearUserSession();
		}
	}
}
