/*
 * Shows cross-promotion apps in a RecyclerView, one row per app with its name and icon, and opens
 * the app's store page when a row is tapped. onCreateViewHolder keeps the Context that bind and
 * openApp use later. bind picks the icon source from the connection type that
 * AdManager.isNetworkAvailable stores in preferences.
 */
package ads;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brisania.earphonemodeoffon.ads.Apps;
import com.brisania.earphonemodeoffon.beta.R;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.AppViewHolder> {

    private final List<Apps> apps;
    private final String layoutType = "NATIVE";
    private final int spanCount = 1;
    private Context context;
    private int viewId;

    public AppsAdapter(List<Apps> list) {
        apps = list;
    }

    private void bindItem(AppViewHolder viewHolder, int position) {
        viewHolder.bind(apps.get(position), position);
    }


    @Override
    public int getItemCount() {
        return apps.size();
    }


    @Override
    public int getItemViewType(int position) {
        // The returned id only tells view types apart; onCreateViewHolder inflates in_app_ads_item
        // for every type.
        return Intrinsics.areEqual(apps.get(position), "NativeAd") ? R.layout.track_item_ad : R.layout.track_item;
    }

    @Override
    public void onBindViewHolder(AppViewHolder viewHolder, int position) {
        bindItem(viewHolder, position);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Saved for bind and openApp; each new view holder refreshes it.
        context = viewGroup.getContext();
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.in_app_ads_item, viewGroup, false);
            view.setId(viewId);
        return new AppViewHolder(view);
    }


    public final class AppViewHolder extends RecyclerView.ViewHolder {

        private Integer position;

        public AppViewHolder(View itemView) {
            super(itemView);
        }


        public final void bind( Apps app, int position) {

            TextView title = itemView.findViewById(R.id.app_title);
            ImageView imageView = itemView.findViewById(R.id.app_icon);

            title.setText(app.getApps_info().getApp_name());
            this.position = position;

            // A missing entry reads as 0, which is TYPE_MOBILE, not TYPE_WIFI. So anything but a
            // recorded Wi-Fi connection uses the bundled bitmap, and only Wi-Fi downloads the icon
            // URL with Glide, showing the launcher icon while loading or on error.
            int network = context.getSharedPreferences(AdManager.netConnectionType, Context.MODE_PRIVATE).getInt(AdManager.netConnectionType, 0);
            if(network != ConnectivityManager.TYPE_WIFI)
                imageView.setImageBitmap(app.getApps_icon().getIcon());
            else
                Glide.with(context)
                    .load(app.getApps_info().getApp_icon_url())
                    .error(R.mipmap.ic_launcher)
                    .placeholder(R.mipmap.ic_launcher)
                    .centerCrop()
                    .fallback(R.mipmap.ic_launcher)
                    .into(imageView);

            itemView.setOnClickListener(view -> openApp(AppsAdapter.this,app, view));

        }

        /**
         * Tries the market scheme first and opens the web link when no app handles it.
         */
        private void openApp(AppsAdapter adapter,Apps app,View view){
            try{
                adapter.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getApps_info().getPackage_name())));
            } catch (android.content.ActivityNotFoundException anfe) {
                adapter.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getApps_info().getApp_link())));
            }
        }
    }
}
