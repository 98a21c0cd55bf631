/*
 * Shows a searchable list of stories fetched as text from a server, with a favorites view and
 * banner and interstitial ads around it. onCreate sets up ads, buttons and the search box, then
 * starts a worker thread that downloads "stories.list" from mainurl and posts a message to
 * handler. On success, handler installs an ImageAdapter over the newline-split lines and makes row
 * clicks open Player; on failure it shows a dialog that closes the activity. Each line is one
 * story, and the whole line is also its key in the "favorites" preferences. ImageAdapter keeps
 * every line in data and exposes tempdata, which the search box and the favorites button replace.
 */
package galderix.libstories;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Biblioteka extends AppCompatActivity {

	/**
	 * Reloaded after every close, so onActivityResult can find a ready ad the next time Player
	 * returns.
	 */
	InterstitialAd bigBanner;
	
	private Filter fimgad;
	
	public static String bannerID="";
	public static String banner2ID="";
	
	public static String mainurl="";
	
	/**
	 * Raw server response, written by the worker thread and split again by handler and by the
	 * favorites toggle; stays empty when the request throws or returns a status other than 200.
	 */
	String stories="";

	public ImageButton favButt;

	/**
	 * Keys are whole story lines: the adapter shows a row's mark when its line is a key, and the
	 * favorites button lists all keys.
	 */
	public static SharedPreferences favs;
	
	/**
	 * Decides with a one-in-two chance whether to show the interstitial; ImageAdapter has its own
	 * seeded rand for images and animations.
	 */
	public static Random rand=new Random();
	ImageAdapter imgad;  
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Vars is filled by MainActivity before it starts this activity, so these reads see the
		// resource values.
		mainurl=Vars.mainurl;
		bannerID=Vars.bannerID;
		banner2ID=Vars.banner2ID;
		
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		

		setContentView(R.layout.activity_biblioteka);
	

		favs=getSharedPreferences("favorites", Context.MODE_PRIVATE);
		
		
		setContentView(R.layout.activity_biblioteka);	
		
		 MobileAds.initialize(getApplicationContext(), Vars.AppID);	
		
			final AdView mAdView = new AdView(this);
		       mAdView.setAdUnitId(bannerID);
		       mAdView.setAdSize(AdSize.SMART_BANNER);
		       
		    
				final LinearLayout bannerLayout=findViewById(R.id.banner1);
				// Kept hidden until onAdLoaded below makes it visible, so an unfilled ad leaves no
				// empty strip.
				bannerLayout.setVisibility(LinearLayout.GONE);
				bannerLayout.addView(mAdView);
				AdRequest adRequest = new AdRequest.Builder().build();
				
			  
			    
			    mAdView.loadAd(adRequest);
			   
			  
			 
			   
			    bigBanner = new InterstitialAd(this);
				bigBanner.setAdUnitId(Vars.bannerBIG);
				bigBanner.loadAd(new AdRequest.Builder().build());
				bigBanner.setAdListener(new AdListener() {
					
					@Override
					public void onAdClosed() {
						bigBanner.loadAd(new AdRequest.Builder().build());
						super.onAdClosed();
					}
				});
				
				findViewById(R.id.poweroffButoon).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				
				// With no privacy URL configured, the button that would open it is hidden.
				if (Vars.GDPR_URL.length()==0)findViewById(R.id.gtprButton).setVisibility(View.GONE);
				
				findViewById(R.id.gtprButton).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Vars.GDPR_URL));
						startActivity(viewIntent);
						
					}
				});
				
				
			    favButt=findViewById(R.id.favoriteButton);
			    favButt.setTag("");
			    favButt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try{
							// Tag "1" means the favorites view is showing. Leaving it builds a
							// fresh adapter from stories, which also drops any search filter.
							// Entering it swaps the current adapter's tempdata for the favorites
							// keys. Before the list has loaded there is no adapter, so the press
							// is swallowed by the catch and the tag stays unchanged.
							if (favButt.getTag().equals("1")){
								favButt.setTag("");
								favButt.setImageResource(android.R.drawable.star_big_off);
								ListView lv=findViewById(R.id.mainlistView1);
								lv.setAdapter(new ImageAdapter(Biblioteka.this, stories.split("\\\n")));
							}else{
								ListView lv=findViewById(R.id.mainlistView1);
								ImageAdapter ad=(ImageAdapter)lv.getAdapter();
								
								ad.tempdata.clear();
								for (String key:favs.getAll().keySet())ad.tempdata.add(key);
								
								
								favButt.setImageResource(android.R.drawable.star_big_on);
								favButt.setTag("1");
								ad.notifyDataSetChanged();
								
								
							}
						}catch(Exception ex){
						}
						
					}
				});
				
			    final EditText searchBox=findViewById(R.id.editText11);
			    
			    searchBox.setHint(Vars.search);
			    searchBox.clearFocus();
			    
			    searchBox.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						try{
							// filter always searches data, the full library, not tempdata, so
							// typing while in the favorites view shows matches from every story.
							final ListView lv=findViewById(R.id.mainlistView1);
							ImageAdapter ad=(ImageAdapter)lv.getAdapter();
							ad.filter(searchBox.getText().toString());
							lv.requestLayout();
						}catch(Exception ex){
						}
						
					}
				});
			 
		    
		        mAdView.loadAd(new AdRequest.Builder().build());
			    mAdView.setAdListener(new AdListener() {
			    	@Override
			    	public void onAdFailedToLoad(int errorCode) {
			    		 super.onAdFailedToLoad(errorCode);
			    	 }
			    	@Override
			    	public void onAdLoaded() {
						super.onAdLoaded();
			    		// Only a loaded ad reveals the banner; on a failed load the layout stays
			    		// GONE.
			    		bannerLayout.setVisibility(LinearLayout.VISIBLE);
			    		
			    		
			    		}
				});
			    

			    final ProgressDialog loadingDialog=new ProgressDialog(this);
				loadingDialog.setMessage(Vars.loading_library);
				loadingDialog.show();
				
				 new Thread(new Runnable() {
				        public void run() {
				        	Looper.prepare();
				        	
				        	try {
				        		stories="";
				        		
							    OkHttpClient client=new OkHttpClient();
							    
							    Request rq=new Request.Builder().url(mainurl + "stories.list").build();						
								Response rs=client.newCall(rq).execute();
								
								// A non-200 status or any exception leaves stories empty, and the
								// check below reports that as failure.
								if (rs.code()==200)stories = rs.body().string();	
								
							} catch (Exception e) {
								e.printStackTrace();
							}
				        	
				        	// 100 = list loaded, 1 = nothing loaded
				        	Message msg=handler.obtainMessage();
				        	// The body must be longer than one character, so an empty body or one
				        	// of a single character counts as nothing loaded.
				        	msg.arg1=stories.length()>1?100:1;
				        	handler.sendMessage(msg);
				        	
				        	// Dismissed only after the message is queued, so the dialog covers the
				        	// whole download.
				        	loadingDialog.dismiss();
				        }
				     }).start();
			    
			    
        	// Four slide-ins, each starting 1000 pixels off on both axes and ending at the view's
        	// own place after 500 ms; getView picks one at random for each row's text and image.
        	animLtoR=new TranslateAnimation(-1000,0,1000,0);
        	animLtoR.setDuration(500);
        	animRtoL=new TranslateAnimation(1000,0,1000,0);
        	animRtoL.setDuration(500);
        	animTtoB=new TranslateAnimation(-1000,0,-1000,0);
        	animTtoB.setDuration(500);
        	animBtoT=new TranslateAnimation(1000,0,-1000,0);
        	animBtoT.setDuration(500);
        	 
        	anims=new  TranslateAnimation[4];
        	anims[0]=animLtoR;
            anims[1]=animRtoL;
            anims[2]=animTtoB;
            anims[3]=animBtoT;
        	 
        	// Grows the row background from 10% to full size around its own centre in 500 ms.
        	animZoom=new ScaleAnimation(0.1f,1f,0.1f,1f,
    				Animation.RELATIVE_TO_SELF,0.5f,
    				Animation.RELATIVE_TO_SELF,0.5f);
        	animZoom.setDuration(500);
	}
	
	/**
	 * Created with the activity on the main thread, so messages from the worker thread are handled
	 * where the ListView may be changed.
	 */
	Handler  handler=new Handler(){
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		switch(msg.arg1){
		// Lines are split on newline. Each line must contain a ';': the part before it is the name
		// and the part after it is the url, both trimmed. For example, "Tale one; t1.mp3" gives
		// name "Tale one" and url "t1.mp3". The untrimmed full line goes as id, the same string
		// used as the favorites key.
		case 100:final ListView  lv=findViewById(R.id.mainlistView1);
				 imgad=new ImageAdapter(Biblioteka.this,stories.split("\\\n"));
				 lv.setAdapter(imgad);
				 
				 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
														Intent intent=new Intent(Biblioteka.this,Player.class);
														String val=(String) lv.getItemAtPosition(position);
														
														
														String vals[]=val.split("\\;");
														
														intent.putExtra("name", vals[0].trim());
														intent.putExtra("url", vals[1].trim());
														intent.putExtra("id", (String) lv.getItemAtPosition(position));
														// Request code 1001 marks returns from Player for
														// the interstitial check in onActivityResult.
														startActivityForResult(intent, 1001);
														
								}
					 });
				 
			break;
		// OK closes this activity, and MainActivity then finishes too through its own
		// onActivityResult.
		case 1:new AlertDialog.Builder(Biblioteka.this)
				
					.setMessage(Vars.not_internet)
					
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			
						@Override
						public void onClick(DialogInterface dialog, int which) {
						
							dialog.dismiss();
							end();
						}
					})
				
					.show();
					
					break;
		default:
			break;
		}
	}};

	

   
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,  Intent data) 	    {
    	
    	// Only returns from Player with an interstitial already loaded qualify, and then it is
    	// shown half the time.
    	if (requestCode==1001&&bigBanner.isLoaded())if (rand.nextBoolean()) {bigBanner.show();}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	
    }

	
	private void end(){
		finish();
	}
	@Override
	public void onBackPressed() {
	}
	@Override
	public void onPause() {
		super.onPause();
	} 
	@Override
	public void onResume() {
		super.onResume();
	} 
	@Override
	public void onDestroy() {
		super.onDestroy();
	}  

	/**
	 * Adapter over story lines. data keeps every line in server order; getCount, getItem and
	 * getView read tempdata; fdata is the filter result, which becomes tempdata after filtering.
	 */
	public class ImageAdapter extends BaseAdapter {
        Context mContext;
        private int [] imgs={R.drawable.b1,R.drawable.b2,R.drawable.b3,R.drawable.b4,R.drawable.b5,R.drawable.b6,R.drawable.b7,R.drawable.b8,R.drawable.b9,R.drawable.b10,
        		R.drawable.b11,R.drawable.b12,R.drawable.b13,R.drawable.b14,R.drawable.b15,R.drawable.b16,R.drawable.b17,R.drawable.b18,R.drawable.b19,R.drawable.b20,
        		R.drawable.b21,R.drawable.b22,R.drawable.b23,R.drawable.b24,R.drawable.b25,R.drawable.b26,R.drawable.b27,R.drawable.b28,R.drawable.b29,R.drawable.b30,
        		R.drawable.b31,R.drawable.b32,R.drawable.b33,R.drawable.b34,R.drawable.b35,R.drawable.b36,R.drawable.b37,R.drawable.b38,R.drawable.b39,R.drawable.b40,
        		R.drawable.b41,R.drawable.b42,R.drawable.b43,R.drawable.b44,R.drawable.b45,R.drawable.b46,R.drawable.b47,R.drawable.b48,R.drawable.b49,R.drawable.b50,
        		R.drawable.b51,R.drawable.b52,R.drawable.b53,R.drawable.b54,R.drawable.b55,R.drawable.b56,R.drawable.b57,R.drawable.b58,R.drawable.b59,R.drawable.b60,
        		R.drawable.b61,R.drawable.b62,R.drawable.b63,R.drawable.b64,R.drawable.b65,R.drawable.b66,R.drawable.b67,R.drawable.b68,R.drawable.b69,R.drawable.b70,
        		R.drawable.b71,R.drawable.b72,R.drawable.b73,R.drawable.b74,R.drawable.b75,R.drawable.b76,R.drawable.b77,R.drawable.b78};
        ArrayList<String> data,tempdata,fdata;
        LayoutInflater li; 
        Random rand;
        public ImageAdapter(Context c, String [] data) {
        	// The fixed seed repeats the same sequence of images and animations for each new
        	// adapter, though which row receives which value depends on the order rows are bound.
        	rand=new Random(0);
            mContext = c;
            this.data = new  ArrayList<String>();
            this.fdata = new  ArrayList<String>();
           
            li=getLayoutInflater();
            
            
           for(String s:data)this.data.add(s);
           tempdata=new ArrayList<String>(this.data);
        }
        @Override
		public int getCount() {
			return tempdata.size();
		}

        @Override
        public Object getItem(int position) {
            return tempdata.get(position);
        } 
       
        
        @Override
        public long getItemId(int position) {
            // IDs are positions shifted by one, so the first row has ID 1.
            return position+1;
        }

        private class ViewHolder {
            private ImageView iv,fav,ivbkg;
            protected TextView tv;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
        	View row=view;
            try
            {
                ViewHolder holder;
                // New rows cache their child views in a ViewHolder kept as the row's tag; recycled
                // rows reuse it.
                if (row == null) {
                    row=li.inflate(R.layout.bookrow, null, true);
                    holder = new ViewHolder();
                    holder.iv = row.findViewById(R.id.bookimageView);
                    holder.ivbkg=row.findViewById(R.id.backgrnd);
                	holder.tv = row.findViewById(R.id.textView_scroll2);
                	holder.fav = row.findViewById(R.id.favimg);
                    row.setTag(holder);
                } else {
                    holder = (ViewHolder)row.getTag();
                }
         
                
              
                
                 if (tempdata.size()>0){
                	 if (tempdata.size()>position){
                            // Only the first row gets 75 pixels of top padding; the others reset
                            // it because rows are recycled between positions.
                            if(position==0)row.setPadding(0, 75, 0, 0);else  row.setPadding(0, 0, 0, 0);
                            
                            // A new random picture from the 78 drawables is chosen on every bind,
                            // so a row bound again can show a different image.
                            holder.iv.setImageResource(imgs[rand.nextInt(imgs.length)]);
                	        // The row shows only the text before the first ';'.
                	        String [] txt=tempdata.get(position).split("\\;");
                	        holder.tv.setText(txt[0]);
                	        holder.fav.setVisibility(favs.contains(tempdata.get(position))?View.VISIBLE:View.GONE);
                	      
                	        
                	       
                	         
                	          holder.tv.setAnimation(anims[rand.nextInt(anims.length)]);
                	          holder.iv.setAnimation(anims[rand.nextInt(anims.length)]);
                	          holder.ivbkg.setAnimation(animZoom);
                	         
                	           // animZoom is one object shared by every row, so the three
                	           // animations restart only once it has ended; rows bound while it is
                	           // still running get their animations attached without startNow.
                	           if (holder.ivbkg.getAnimation().hasEnded()){
                	         	  holder.ivbkg.getAnimation().startNow();
                	         	  holder.iv.getAnimation().startNow();
                    	          holder.tv.getAnimation().startNow();
                	           }
                	          
                         }
                 }
                
                
            }catch(Exception ex){
            	
            	ex.printStackTrace();
            }
            
            
            return row;
        }
        
        public void filter(String txt) { 
	        try{
	        	// Null or empty text restores a copy of the full list. Other text keeps lines
	        	// containing it, ignoring case: "wolf" keeps "The Wolf;w.mp3".
	        	if (txt == null || txt.length() == 0||fdata==null) fdata = new ArrayList<String>(data);
	        	else {
		            // fdata is reused across calls; after a filter it is the same list as
		            // tempdata, so both are rebuilt here before the notify below.
		            fdata.clear();
		            txt = txt.toLowerCase(Locale.getDefault()); 
		            for (int i = 0; i < data.size(); i++) {
		               String item = data.get(i);
		               if (item.toLowerCase().contains(txt)) {
		            	   fdata.add(item);
		               }
		            }
	            
	        	}
	        	
	        	tempdata=fdata;
		        
	        }catch(Exception ex){
	        	// Any failure during filtering falls back to a copy of the full list.
	        	tempdata = new ArrayList<String>(data);
	        }
        	notifyDataSetChanged();
       }
    }
	
	/**
	 * Created at the end of onCreate and shared by every row of every adapter.
	 */
	private ScaleAnimation animZoom;
    TranslateAnimation animLtoR;
    TranslateAnimation animRtoL;
    private TranslateAnimation animTtoB;
    private TranslateAnimation animBtoT;
    TranslateAnimation anims[];
}
