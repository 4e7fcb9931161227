/*
 * Forwards broadcast progress messages to the single activity it was built for. Each constructor
 * stores that activity and sets service_type, while the other activity fields stay null. onReceive
 * pulls the "status" and "message" string extras and dispatches on service_type to that activity's
 * update method.
 */
package pelralia.com.trendline.charts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MessageReceiver extends BroadcastReceiver{

	/**
	 * Codes 0 to 5 follow the constructor order: LookupActivity, ChartViewActivity,
	 * ScreenerMenuActivity, ScreenerChartActivity, ActivateLicense, PaymentActivity.
	 */
	int        service_type = 0;
	LookupActivity m_lookup_activity;
	ChartViewActivity m_chart_view_activity;
	ScreenerMenuActivity m_screener_menu_activity;
	ScreenerChartActivity m_screener_chart_activity;
	ActivateLicense m_activate_license;
	PaymentActivity m_payment_activity;
	
	MessageReceiver(LookupActivity activity) {
		this.m_lookup_activity = activity;
		service_type = 0;
	}
	
	MessageReceiver(ChartViewActivity activity) {
		this.m_chart_view_activity = activity;
		service_type = 1;
	}
	
	MessageReceiver(ScreenerMenuActivity activity) {
		this.m_screener_menu_activity = activity;
		service_type = 2;
	}
	
	MessageReceiver(ScreenerChartActivity activity) {
		this.m_screener_chart_activity = activity;
		service_type = 3;
	}
	
	MessageReceiver(ActivateLicense activity) {
		this.m_activate_license = activity;
		service_type = 4;
	}
	
	MessageReceiver(PaymentActivity activity) {
		this.m_payment_activity = activity;
		service_type = 5;
	}
	
	
	@Override
    public void onReceive(Context context, Intent intent) {
        Bundle extra = intent.getExtras();
        
        // A missing key yields a null string, which is passed on to the activity unchanged.
        String status  = extra.getString("status");
        String message = extra.getString("message");  	
        
        // The constructors only set codes 0 to 5, so exactly one branch runs for each broadcast.
        if (service_type == 0)
        {
        	m_lookup_activity.update_report_progress(status, message);
        }
        else if (service_type == 1)
        {
        	m_chart_view_activity.update_report_progress(status, message);
        }
        else if (service_type == 2)
        {
        	m_screener_menu_activity.update_report_progress(status, message);
        }
        else if (service_type == 3)
        {
        	m_screener_chart_activity.update_report_progress(status, message);
        }
        else if (service_type == 4)
        {
        	m_activate_license.update_progress(status, message);
        }
        else if (service_type == 5)
        {
        	m_payment_activity.update_progress(status, message);
        }
    }

}
