package at.evterel.baudeal;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", 
				formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY")
public class ACRAStart extends Application {
	@Override
	public void onCreate() {
		// The following line triggers the initialization of ACRA
		ACRA.init(this);
		
		// Runs only after ACRA is set up, so failures in the base startup are already covered.
		super.onCreate();
	}
}
