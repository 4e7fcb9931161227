package pelralia.com.trendline.charts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MessageReceiver extends BroadcastReceiver{

	int        service_type = 0;
	LookupActivity m_parent1;
	ChartViewActivity m_parent2;
	ScreenerMenuActivity m_parent3;
	ScreenerChartActivity m_parent4;
	ActivateLicense m_parent5;
	PaymentActivity m_parent6;
	
	MessageReceiver(LookupActivity activity) {
		this.m_parent1 = activity;
		service_type = 0;
	}
	
	MessageReceiver(ChartViewActivity activity) {
		this.m_parent2 = activity;
		service_type = 1;
	}
	
	MessageReceiver(ScreenerMenuActivity activity) {
		this.m_parent3 = activity;
		service_type = 2;
	}
	
	MessageReceiver(ScreenerChartActivity activity) {
		this.m_parent4 = activity;
		service_type = 3;
	}
	
	MessageReceiver(ActivateLicense activity) {
		this.m_parent5 = activity;
		service_type = 4;
	}
	
	MessageReceiver(PaymentActivity activity) {
		this.m_parent6 = activity;
		service_type = 5;
	}
	
	
	@Override
    public void onReceive(Context context, Intent intent) {
        Bundle extra = intent.getExtras();
        
        String status  = extra.getString("status");
        String message = extra.getString("message");  	
        
        if (service_type == 0)
        {
        	m_parent1.update_report_progress(status, message);
        }
        else if (service_type == 1)
        {
        	m_parent2.update_report_progress(status, message);
        }
        else if (service_type == 2)
        {
        	m_parent3.update_report_progress(status, message);
        }
        else if (service_type == 3)
        {
        	m_parent4.update_report_progress(status, message);
        }
        else if (service_type == 4)
        {
        	m_parent5.update_progress(status, message);
        }
        else if (service_type == 5)
        {
        	m_parent6.update_progress(status, message);
        }
    }

}
