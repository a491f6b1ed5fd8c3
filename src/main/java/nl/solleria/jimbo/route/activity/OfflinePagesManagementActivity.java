/*
 * Shows one offline package and lets the user download, update, delete or cancel it, and switch
 * auto-update on or off. onCreate looks up the shared OfflinePackageService and subscribes to
 * application-state keys. The package list chooses offlinePackage (its first entry), and the state
 * and progress maps keep it current. Errors become long toasts. updateOfflinePackage derives which
 * buttons show from the installed, update and installing flags, while the click handlers pass the
 * package to the service, asking for confirmation before deleting or cancelling.
 */
package nl.solleria.jimbo.route.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import nl.solleria.android.widgets.HtmlTemplateView;
import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.Blackboard.AppStateListener;
import nl.solleria.jimbo.objects.OfflinePackage;
import nl.solleria.jimbo.objects.Package;
import nl.solleria.jimbo.objects.Package.PackageUtils;
import nl.solleria.jimbo.objects.Package.Progress;
import nl.solleria.jimbo.objects.Package.State;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.services.OfflinePackageService;
import nl.solleria.jimbo.util.DialogHelper;
import nl.solleria.jimbo.util.FormatUtils;
import nl.solleria.jimbo.util.ToastFactory;

public class OfflinePagesManagementActivity extends BaseActivity {
	
	protected HtmlTemplateView explanation;
	
	protected static final String TAG = "offlinePages";
	
	protected Button installButton;
	protected Button deleteButton;
	protected Button cancelButton;	
	protected Switch autoUpdate;
	protected ProgressBar progressBar;	
	
	/**
	 * Package shown on this screen; null until a non-empty package list arrives, and the install,
	 * delete and cancel handlers do nothing while it is null.
	 */
	protected OfflinePackage offlinePackage;
	
	protected OfflinePackageService offlinePackageService;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offlinepages);
		
		offlinePackageService = jimboApplication.getServicesRegistry().getOrCreateService(OfflinePackageService.class.getSimpleName(), OfflinePackageService.class); 
		
		progressBar = findViewById(R.id.download_progress_bar);
		installButton = findViewById(R.id.install);
		deleteButton = findViewById(R.id.delete);
		cancelButton = findViewById(R.id.cancel);
		autoUpdate = findViewById(R.id.autoUpdateSwitch);
		
		// The switch may be absent from the layout; without service support it stays disabled and
		// its checked state is left as inflated.
		if (autoUpdate != null) {
			autoUpdate.setEnabled(offlinePackageService.supportsAutoUpdate());
			if (offlinePackageService.supportsAutoUpdate()) {
				autoUpdate.setChecked(offlinePackageService.shouldAutoUpdate());
			}
		}
		
		explanation = findViewById(R.id.explanation);
		explanation.bindToTemplate("offlinepackage");
		explanation.show();
		
		// A null or empty list leaves the current package untouched; otherwise only the first
		// entry is used.
		addListener("offline_packages.packages", new AppStateListener<List<OfflinePackage>>() {
			@Override
			public void onStateChanged(String key, List<OfflinePackage> packages) {	
				if(packages!= null && packages.size() > 0){
					offlinePackage = packages.get(0);			
					updateOfflinePackage();
				}
			}
		});
		
		addListener("package.state-map", new AppStateListener<Map<String, Package.State>>() {
			@Override
			public void onStateChanged(String key, Map<String, State> map) {
				// The map is keyed by package id, so state changes for other packages are ignored.
				if(offlinePackage !=null && map.containsKey(offlinePackage.getId())){
					offlinePackage.setState(map.get(offlinePackage.getId()));
					updateOfflinePackage();
				}
			}			
		});
		
		addListener("package.progress-map", new AppStateListener<Map<String, Package.Progress>>() {
			@Override
			public void onStateChanged(String key, Map<String, Progress> map) {				
				// totalSize becomes the bar maximum and progress its position, so 250 of 1000
				// shows the bar a quarter full.
				if(progressBar !=null && offlinePackage !=null && map.containsKey(offlinePackage.getId())){
					Progress progress = map.get(offlinePackage.getId());
					progressBar.setMax(progress.totalSize);
					progressBar.setProgress(progress.progress);
				}
			}			
		});
			
		addListener("application.error", new AppStateListener<String>() {
			@Override
			public void onStateChanged(String key, String value) {
				ToastFactory.makeText(jimboApplication, value, Toast.LENGTH_LONG);
			}
		});		
	}
	
	/**
	 * Visibility rules: installing shows only cancel and the progress bar; installed without
	 * update shows only delete; installed with update shows install and delete; not installed
	 * shows only install.
	 */
	protected void updateOfflinePackage(){
		if(offlinePackage == null){
			return;
		}

		boolean packageInstalled = PackageUtils.isInstalled(offlinePackage);
		boolean hasUpdate = PackageUtils.hasUpdate(offlinePackage);
		boolean installing = PackageUtils.isInstalling(offlinePackage);

		// Hide install button if installed and has no-update
		installButton.setVisibility((packageInstalled && !hasUpdate) || installing ? View.GONE : View.VISIBLE);
		deleteButton.setVisibility(packageInstalled && !installing ? View.VISIBLE : View.GONE);
		cancelButton.setVisibility(installing ? View.VISIBLE : View.GONE);
		progressBar.setVisibility(installing ? View.VISIBLE : View.GONE);
		// The label appends the size of getDataLinks in readable units; when installed without
		// update the previous text stays, as the button is hidden then.
		if(!packageInstalled) {
			installButton.setText(getResources().getText(R.string.label_download_route) + " (" + FormatUtils.humanReadableByteCount(offlinePackage.getDataLinks(), true) + ")");
		} else if (hasUpdate) {
			installButton.setText(getResources().getText(R.string.label_update_route) + " (" + FormatUtils.humanReadableByteCount(offlinePackage.getDataLinks(), true) + ")");
		}
	}
				
    public void installPackage(View v) {
    	if(offlinePackage ==null){
    		return;
    	}
    	offlinePackageService.startInstalling(offlinePackage);    	   
    }
			 		
    public void uninstallPackage(View v) {
    	if(offlinePackage ==null){
    		return;
    	}
    	
    	// The uninstall only runs from the dialog's confirm callback.
    	DialogHelper.confirm(this, getResources().getString(R.string.delete_route_yn),  
    			new DialogHelper.SimpleConfirmCallback() {			
					@Override
					public void confirm() {
				    	offlinePackageService.uninstall(offlinePackage);    	
					}
				}); 
    	
    }
    
    public void switchAutoupdate(View v){
    	// The new value is the inverse of the service's stored setting, not read from the switch;
    	// turning it on while the package is not installed also starts the install.
    	boolean targetState = !offlinePackageService.shouldAutoUpdate();
    	offlinePackageService.setAutoUpdate(targetState);
    	if (targetState && !PackageUtils.isInstalled(offlinePackage)) {
    		installPackage(v);
    	}
    }
    
    public void cancelInstall(View v) {
    	if(offlinePackage ==null){
    		return;
    	}
    	
    	// Cancelling also waits for the user to confirm.
    	DialogHelper.confirm(this, getResources().getString(R.string.cancel_confirmation),  
    			new DialogHelper.SimpleConfirmCallback() {			
					@Override
					public void confirm() {
				    	offlinePackageService.cancel(offlinePackage);    	
					}
				});        	    	
    }
}
