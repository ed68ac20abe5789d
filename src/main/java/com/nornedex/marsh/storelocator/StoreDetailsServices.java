/*
 * Marks which services a store offers in the store details layout. Each entry in servicesContent
 * pairs a service with its text view, its icon view and its display-name string resource.
 * activateService compares an incoming name with each entry's localized string. On the first match
 * it darkens that row's text and shows its icon; a name that matches nothing changes nothing.
 */
package com.nornedex.marsh.storelocator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornedex.marsh.R;

public class StoreDetailsServices {

	public enum Service  { 
		BANKING, 
		COINSTAR, 
		FISH_MARKET, 
		FLORAL, 
		LIQUOR, 
		PHARMACY, 
		PRIME_CUT, 
		REDBOX, 
		WESTERN_UNION, 
		WIFI;
	};

	private static class ServiceContent {

		Service service;
		int textView;
		int imageView;
		/**
		 * A string resource ID, resolved in activateService and compared with the incoming name.
		 */
		int name;

		public Service getService() {
			return service;
		}

		public int getTextView() {
			return textView;
		}

		public int getImageView() {
			return imageView;
		}

		public int getName() {
			return name;
		}

		public ServiceContent(Service service, int textView, int imageView, int name) {
			this.service = service;
			this.textView = textView;
			this.imageView = imageView;
			this.name = name;
		}

	}

	/**
	 * One entry for each enum constant, in the same order.
	 */
	private static final ServiceContent[] servicesContent = {
			new ServiceContent(Service.BANKING, R.id.service_text_banking, R.id.service_icon_banking, R.string.store_details_service_banking),
			new ServiceContent(Service.COINSTAR, R.id.service_text_coinstar, R.id.service_icon_coinstar, R.string.store_details_service_coinstar),
			new ServiceContent(Service.FISH_MARKET, R.id.service_text_fish, R.id.service_icon_fish, R.string.store_details_service_fish),
			new ServiceContent(Service.FLORAL, R.id.service_text_floral, R.id.service_icon_floral, R.string.store_details_service_floral),
			new ServiceContent(Service.LIQUOR, R.id.service_text_liquor, R.id.service_icon_liquor, R.string.store_details_service_liquor),
			new ServiceContent(Service.PHARMACY, R.id.service_text_pharmacy, R.id.service_icon_pharmacy, R.string.store_details_service_pharmacy),
			new ServiceContent(Service.PRIME_CUT, R.id.service_text_prime, R.id.service_icon_prime, R.string.store_details_service_prime),
			new ServiceContent(Service.REDBOX, R.id.service_text_redbox, R.id.service_icon_redbox, R.string.store_details_service_redbox),
			new ServiceContent(Service.WESTERN_UNION, R.id.service_text_western, R.id.service_icon_western, R.string.store_details_service_western),
			new ServiceContent(Service.WIFI, R.id.service_text_wifi, R.id.service_icon_wifi, R.string.store_details_service_wifi),
	};


	LinearLayout mServicesContainer;

	/**
	 * The activity must already have its content view set; otherwise findViewById finds no
	 * container and returns null.
	 */
	public StoreDetailsServices(Activity activity) {
		mServicesContainer = (LinearLayout) activity.findViewById(R.id.services_container);
	}

	public void activateService(String service, Context ctx) {

		for(ServiceContent c: servicesContent) {
			// Matching uses exact, case-sensitive equals against the localized resource text, so
			// "floral" would not match a resource reading "Floral".
			if(ctx.getResources().getString(c.getName()).equals(service)) {
				((TextView) mServicesContainer.findViewById(c.getTextView())).setTextColor(Color.parseColor("#555555"));
				((ImageView) mServicesContainer.findViewById(c.getImageView())).setVisibility(View.VISIBLE);
				// Stops at the first match, so later entries are not checked.
				break;
			}
		}

	}

}
