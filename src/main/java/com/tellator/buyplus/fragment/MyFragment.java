/*
 * Shows the signed-in user's avatar and nickname above a menu of account entries. onViewCreated
 * finds the views, makes this fragment the click listener of the header and of each entry, and
 * fills the header from Session if the user is logged in. The session listener's OnUpDate refills
 * the header later. onClick sends each entry either to a native activity or to NotitleWebActivity,
 * with a page under ShopFragment.url that carries the session token as a query parameter. The
 * listener is registered in onCreate and removed in onDestroy.
 */
package com.tellator.buyplus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.MySelfInfoActivity;
import com.tellator.buyplus.activity.NotitleWebActivity;
import com.tellator.buyplus.activity.SettingActivity;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.bean.User;
import com.tellator.buyplus.ui.AccountItemView;
import com.tellator.buyplus.utils.IMUtils;

public class MyFragment extends TabFragment
{
	private View user_login;
	private View unlogin_layout;
	private ImageView userIcon;
	private TextView nickName;
	private AccountItemView setting;
	private AccountItemView my_account;
	private AccountItemView my_jf;
	private AccountItemView my_lc;
	private AccountItemView my_fb;
	private AccountItemView my_mc;
	private AccountItemView my_buy;
	private AccountItemView my_shop;
	private Session.OnLoginToLogOutListener loginListener = new Session.OnLoginToLogOutListener()
	{

		@Override
		public void OnUpDate()
		{
			// Nothing changes while logged out or when Session has no user, so the header keeps
			// what it last showed.
			if (Session.getInstance(null).isLogin())
			{

				User user = Session.getInstance(null).getUser();
				if (user != null)
				{
					// The listener is registered in onCreate, before onViewCreated finds the
					// views, so an update can arrive while userIcon and nickName are still null.
					if (userIcon != null)
					{
						ImageLoader.getInstance().displayImage(
								user.getHeadurl(), userIcon,
								IMUtils.getDefaultDisplayImageOptions1());
					}
					if (nickName != null)
						nickName.setText(user.getNickName());
				}
			}

		}

		@Override
		public void OnLogout()
		{

		}

		@Override
		public void OnLogin()
		{

		}

		@Override
		public void OnGetUser(User user)
		{

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		return inflater.inflate(R.layout.fragment_me_table_layout, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Session.getInstance(null).addLoginToLogOutListener(loginListener);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Session.getInstance(null).removeLoginToLogOutListener(loginListener);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
		userIcon = (ImageView) v.findViewById(R.id.user_img);
		user_login = v.findViewById(R.id.login_layout);
		user_login.setOnClickListener(this);
		unlogin_layout = v.findViewById(R.id.unlogin_layout);
		nickName = (TextView) v.findViewById(R.id.name);
		setting = (AccountItemView) v.findViewById(R.id.my_setting);
		setting.setOnClickListener(this);
		my_account = (AccountItemView) v.findViewById(R.id.my_account);
		my_account.setOnClickListener(this);
		my_jf = (AccountItemView) v.findViewById(R.id.my_jf);
		my_jf.setOnClickListener(this);
		my_lc = (AccountItemView) v.findViewById(R.id.my_lc);
		my_lc.setOnClickListener(this);
		my_fb = (AccountItemView) v.findViewById(R.id.my_fb);
		my_fb.setOnClickListener(this);
		my_mc = (AccountItemView) v.findViewById(R.id.my_mc);
		my_mc.setOnClickListener(this);
		my_buy = (AccountItemView) v.findViewById(R.id.my_buy);
		my_buy.setOnClickListener(this);
		my_shop = (AccountItemView) v.findViewById(R.id.my_shop);
		my_shop.setOnClickListener(this);

		// This first fill covers a user who is already logged in when the view is built; OnUpDate
		// only handles later changes.
		if (Session.getInstance(null).isLogin())
		{
			User user = Session.getInstance(null).getUser();
			if (user != null)
			{
				ImageLoader.getInstance().displayImage(user.getHeadurl(),
						userIcon, IMUtils.getDefaultDisplayImageOptions1());
				nickName.setText(user.getNickName());
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Views are matched by identity with the fields set in onViewCreated; my_lc has an empty
		// branch and does nothing.
		if (v == setting)
		{
			startActivity(new Intent(getActivity(), SettingActivity.class));
		} else if (v == my_account)
		{
			// The web entries all follow this pattern: with token "abc" the page is
			// ShopFragment.url + "/user/toWallet?token=abc". The token is appended as it is,
			// without encoding.
			Intent intent = new Intent(getActivity(), NotitleWebActivity.class);
			intent.putExtra(
					NotitleWebActivity.DATA_URL,
					ShopFragment.url
							+ "/user/toWallet"
							+ "?token="
							+ Session.getInstance(null)
									.getToKen());
			startActivity(intent);
		} else if (v == my_jf)
		{
			Intent intent = new Intent(getActivity(), NotitleWebActivity.class);
			intent.putExtra(
					NotitleWebActivity.DATA_URL,
					ShopFragment.url
							+ "/user/toJifen"
							+ "?token="
							+ Session.getInstance(null)
									.getToKen());
			startActivity(intent);
		} else if (v == my_lc)
		{

		} else if (v == my_mc)
		{
			Intent intent = new Intent(getActivity(), NotitleWebActivity.class);
			intent.putExtra(
					NotitleWebActivity.DATA_URL,
					ShopFragment.url
							+ "/goods/toMySale"
							+ "?token="
							+ Session.getInstance(null)
									.getToKen());
			startActivity(intent);
		} else if (v == my_fb)
		{
			Intent intent = new Intent(getActivity(), NotitleWebActivity.class);
			intent.putExtra(
					NotitleWebActivity.DATA_URL,
					ShopFragment.url
							+ "/goods/toMyPublish"
							+ "?token="
							+ Session.getInstance(null)
									.getToKen());
			startActivity(intent);
		} else if (v == my_buy)
		{
			Intent intent = new Intent(getActivity(), NotitleWebActivity.class);
			intent.putExtra(
					NotitleWebActivity.DATA_URL,
					ShopFragment.url
							+ "/goods/toMyBuy"
							+ "?token="
							+ Session.getInstance(null)
									.getToKen());
			startActivity(intent);
		} else if (v == my_shop)
		{
			Intent intent = new Intent(getActivity(), NotitleWebActivity.class);
			intent.putExtra(
					NotitleWebActivity.DATA_URL,
					ShopFragment.url
							+ "/user/toOpenShop"
							+ "?token="
							+ Session.getInstance(null)
									.getToKen());
			startActivity(intent);
		} else if (v == user_login)
			startActivity(new Intent(getActivity(), MySelfInfoActivity.class));
	}

}
