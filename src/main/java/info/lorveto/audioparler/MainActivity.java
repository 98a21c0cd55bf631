/*
 * Copies display strings, the server URL and ad IDs from resources into static Vars fields, then
 * starts Biblioteka. It finishes itself once Biblioteka returns, so closing the library also
 * closes this screen.
 */
package info.lorveto.audioparler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import galderix.libstories.Biblioteka;
import galderix.libstories.Vars;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	
    	// Must run before Biblioteka starts, because its onCreate reads these fields.
    	Vars.title_activity_player=getString(R.string.title_activity_player);
    	Vars.loading_library=getString(R.string.loading_library);
    	Vars.not_internet=getString(R.string.not_internet);
    	
    	Vars.mainurl=getString(R.string.mainurl);
    	Vars.bannerID=getString(R.string.bannerID);
    	Vars.banner2ID=getString(R.string.banner2ID);
    	Vars.bannerBIG=getString(R.string.bannerBIG);
    	Vars.search=getString(R.string.search);
    	Vars.loading=getString(R.string.loading);
    	Vars.volume=getString(R.string.volume);
    	
    	Vars.AppID="ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    	
    	Vars.GDPR_URL=getString(R.string.gdpr_url);
		Intent intent=new Intent(MainActivity.this,Biblioteka.class);
        startActivityForResult(intent,100);
	}

	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 100 is the one used for Biblioteka above.
    	if (requestCode==100)finish();
    }
}
