/*
 * Shows a drag-sortable, removable menu list in a child DslvFragment and saves its order for each
 * broker and user in AppSession.prefs. The saved menu is replaced by the default menu when its
 * service entries don't match the derivative setting or its length differs from the default.
 * Clicking an item saves the current order and opens that item's page. onPause reopens the last
 * page, pageName.
 */
package com.belronia.i2trade.DroidExtra.login;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belronia.i2trade.DroidExtra.MainActivity;
import com.belronia.i2trade.DroidExtra.R;
import com.belronia.i2trade.dslv.DslvBaseFragment;
import com.belronia.i2trade.dslv.DslvFragment;

import app.auth.AppSession;

import java.util.Arrays;

public class MoreMenuFragment extends Fragment implements DslvFragment.ItemClickListener
{
	View rootView = null;

	/**
	 * The last page opened; onItemClick updates it and onPause reopens it.
	 */
	private String pageName;
	private DslvFragment dragList;
	
	public MoreMenuFragment(String name)
	{
		pageName = name;
	}

	private Fragment createDslvFragment(){

		DslvBaseFragment fragment = null;

		try
		{
			AppSession.logDebug("MoreFragment : getNewDslvFragment");

			String defaultMenu = AppSession.getDefaultMenu();
			// The key is "menu_" + brokerId + "_" + loginUserId; when nothing is stored, the
			// default menu is used.
			String menu = AppSession.prefs.getString("menu_" + AppSession.brokerId + "_" +  AppSession.loginUserId, defaultMenu);

			String[] menuItems = new String[]{};
			// A null menu gives an empty item array unless one of the checks below resets it.
			if (menu != null) menuItems = menu.split(";");
			// With derivatives disabled, any of the four listed service entries forces a reset.
			// With derivatives enabled, the absence of all five entries forces a reset; only that
			// branch checks "KS Service".
			if (!AppSession.isDerivativeEnabled )
			{
				if(Arrays.asList(menuItems).contains("YT Services") || Arrays.asList(menuItems).contains("NOMURA") ||
				   Arrays.asList(menuItems).contains("gService") || Arrays.asList(menuItems).contains("e-Service"))
				{
					//re-create the menu setting
					menu = defaultMenu;
					menuItems = menu.split(";");
				}

			}
         else
         {
            if (!Arrays.asList(menuItems).contains("YT Services") && !Arrays.asList(menuItems).contains("NOMURA") &&
                   !Arrays.asList(menuItems).contains("gService") && !Arrays.asList(menuItems).contains("KS Service") &&
                   !Arrays.asList(menuItems).contains("e-Service"))
            {
               //re-create the menu setting
					menu = defaultMenu;
					menuItems = menu.split(";");
            }
         }

			// Only lengths are compared, so a reordered menu survives, while "A;B" against a
			// default of "A;B;C" (3 vs 5 characters) falls back to the default items.
			if(menu != null && menu.length() != defaultMenu.length())
			{
				menuItems = defaultMenu.split(";");
			}

			// Configured for drag and remove, with sorting off; returns null if any step above
			// threw.
			fragment = DslvFragment.newInstance(0, 0, menuItems);
			fragment.removeMode = 1;
			fragment.sortEnabled = false;
			fragment.dragMode = 1;
			fragment.dragEnabled = true;
			fragment.removeEnabled = true;
			
		} catch (Exception e)
		{
			AppSession.logError("MoreFragment : getNewDslvFragment", e);

		}
		return fragment;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			AppSession.logDebug("MoreFragment : onPause");
			AppSession.isPinLocked = false;
			AppSession.orderFilterQty = pageName;
			mainActivity.openMainPage(pageName);
		} catch (Exception e)
		{
			AppSession.logError("MoreFragment : onPause", e);
		}
	}
	
	@Override
	public void onItemClick(int position) {
		try
		{
			AppSession.logDebug("MoreFragment : onItemClick");
			StringBuilder sb = new StringBuilder();
			// Joins the items with ";" and strips the trailing separator. With zero items, the
			// substring index is -1 and throws, so nothing is saved.
			for (int i = 0; i < dragList.getItemCount(); i++)
			{
				sb.append(dragList.getItemAt(i));
				sb.append(";");
			}
			if (sb.substring(sb.length()-1).equals(";"))
				sb = new StringBuilder(sb.substring(0, sb.length()-1));
			SharedPreferences.Editor editor = AppSession.prefs.edit();
			editor.putString("menu_" + AppSession.brokerId + "_" +  AppSession.loginUserId, sb.toString());
			// apply writes the preference asynchronously.
			editor.apply();
		
			if (AppSession.isUserChanged)
			{
				AppSession.logDebug("Application.CurrentPage = " + AppSession.orderFilterQty);
				AppSession.logDebug("Application.ThirdPartyPage = " + AppSession.pendingOrderValidity);
				AppSession.pendingOrderValidity = "";
			}
			
			pageName = dragList.getItemAt(position);	
			AppSession.orderFilterQty = pageName;
			// Choosing "KS Service" also switches serverHost.
			if (pageName.equals("KS Service")) AppSession.serverHost = "KsService";
			AppSession.logDebug("onItemClick = " + pageName);
			
			// open page from selected item
			mainActivity.openMainPage(pageName);
			AppSession.isPinLocked = false;
		}
		catch (Exception e)
		{
			AppSession.logError("MoreFragment : onItemClick", e);
		}
	}

	private MainActivity mainActivity;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			AppSession.logDebug("MoreFragment : onCreate");
			mainActivity = (MainActivity)getActivity();
		} catch (Exception e)
		{
			AppSession.logError("MoreFragment : onCreate", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			AppSession.logDebug("MoreFragment : onCreateView");
			rootView = inflater.inflate(R.layout.fragment_more_menu, container, false);
			// The list is added to the test_bed container under the tag "dslvTag" only on a fresh
			// creation, not when restoring saved state.
			if (savedInstanceState == null)
			{
				dragList = (DslvFragment)createDslvFragment();
				dragList.setItemClickListener(this);
				AppSession.fragmentManager.beginTransaction().add(R.id.test_bed, dragList, "dslvTag").commit();
			}
		} catch (Exception e)
		{
			AppSession.logError("MoreFragment : onCreateView", e);
		}
		return rootView;
	}

}
