/*
 * Shows songs in a RecyclerView whose backing list mixes Song objects with the string "NativeAd";
 * each such string becomes an ad row. getItemViewType picks a layout id per position.
 * onCreateViewHolder inflates that layout and tags the view with an id, which the view holder
 * checks to decide whether to load a native ad. onBindViewHolder then fills the row. A tap reports
 * a song, or, once a long press has switched selection mode on, toggles the song in a shared
 * selection list that listeners receive. The context captured while creating views is needed later
 * for loading images.
 */
package app.music;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.brisania.earphonemodeoffon.beta.R;

import ads.AdManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {
    private final Activity activity;
    /**
     * Any element that is not the string "NativeAd" is cast to Song when bound, so only Song
     * objects and that marker may be stored.
     */
    private List<Object> songs;
    private final AdManager adManager;
    /**
     * Id given to inflated ad rows; the SongViewHolder constructor compares each view's id against
     * it.
     */
    private final int adViewId;
    /**
     * Never assigned, so song rows get id 0, which never matches adViewId's value of 1.
     */
    private int trackViewId;
    /**
     * Taken from the parent in onCreateViewHolder; it stays null until the first holder is
     * created.
     */
    private Context context;
    /**
     * Turns true on the first long press and false only in clearSelection; deselecting every song
     * leaves it on.
     */
    private boolean selectionMode;
    /**
     * Selected songs, matched by Song.equals. The same list instance is handed to selection
     * listeners, so they see later changes to it.
     */
    private List<Song> selectedSongs;
    /**
     * Each of these listeners may stay null; every call site checks before invoking.
     */
    private SongClickListener songClickListener;
    private SelectionListener selectionListener;
    private LongClickListener longClickListener;

    public SongAdapter(Activity activity) {
        this.selectedSongs = new ArrayList<>();
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.songs = new ArrayList<>();
        this.adViewId = 1;
        this.adManager = new AdManager();
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list do
     * not show until setSongs is called again. Every row is then redrawn.
     */
    public final void setSongs(List<Object> songs) {
        Intrinsics.checkNotNullParameter(songs, "songs");
        this.songs.clear();
        this.songs.addAll(songs);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy.
     */
    public final List<Song> getSelectedSongs() {
        return this.selectedSongs;
    }

    @Override
    public void onBindViewHolder(SongViewHolder viewHolder, int i) {
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        // The view type is a layout id, so matching track_item_ad selects ad rows; every other
        // type is bound as a song.
        switch (getItemViewType(i)) {
            case R.layout.track_item_ad:
                viewHolder.bindAd((String) songs.get(i), i);
                break;
            default:
                this.bindSong(viewHolder, i);
                break;
        }
    }

    private void bindSong(SongViewHolder viewHolder, int i) {
        viewHolder.bind((Song) this.songs.get(i), i);
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "viewGroup");
        // Captured here because bind needs a non-null context for Glide; binding before any holder
        // exists would throw.
        this.context = viewGroup.getContext();
        SongViewHolder songViewHolder;
        // Unknown view types fall back to the song layout, exactly as track_item does.
        switch (i) {
            case R.layout.track_item:
                View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.track_item, viewGroup, false);
                Intrinsics.checkNotNullExpressionValue(inflate, "from(viewGroup.context).…k_item, viewGroup, false)");
                inflate.setId(this.trackViewId);
                songViewHolder = new SongViewHolder(inflate);
                break;
            case R.layout.track_item_ad:
                View inflate2 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.track_item_ad, viewGroup, false);
                Intrinsics.checkNotNullExpressionValue(inflate2, "from(viewGroup.context).…tem_ad, viewGroup, false)");
                // The id must be set before the holder is built, because the holder's constructor
                // reads it to start the ad load.
                inflate2.setId(this.adViewId);
                songViewHolder = new SongViewHolder(inflate2);
                break;
            default:
                View inflate3 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.track_item, viewGroup, false);
                Intrinsics.checkNotNullExpressionValue(inflate3, "from(viewGroup.context).…k_item, viewGroup, false)");
                inflate3.setId(this.trackViewId);
                songViewHolder = new SongViewHolder(inflate3);
        }
        return songViewHolder;
    }

    /**
     * Leaves selection mode and redraws all rows so their selected state clears; the selection
     * listener is not called.
     */
    public void clearSelection() {
        this.selectionMode = false;
        this.selectedSongs.clear();
        this.notifyDataSetChanged();
    }

    public void markNativeDestroyed() {
        if (this.adManager != null) {
            this.adManager.markNativeDestroyed();
        }
    }

    /**
     * A null listener makes the parameter check throw; the other two setters behave the same way.
     */
    public final void setLongClickListener(LongClickListener longClickListener) {
        Intrinsics.checkNotNullParameter(longClickListener, "longClick");
        this.longClickListener = longClickListener;
    }

    public final void setSongClickListener(SongClickListener songClickListener) {
        Intrinsics.checkNotNullParameter(songClickListener, "songClick");
        this.songClickListener = songClickListener;
    }

    public final void setSelectionListener(SelectionListener selectionListener) {
        Intrinsics.checkNotNullParameter(selectionListener, "selection");
        this.selectionListener = selectionListener;
    }

    /**
     * Removes the first entry equal to song under Song.equals. The selection list is left
     * unchanged.
     */
    public final void removeSong(Song song) {
        Intrinsics.checkNotNullParameter(song, "song");
        this.songs.remove(song);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.songs.size();
    }

    @Override
    public int getItemViewType(int i) {
        // Rows whose element equals the string "NativeAd" use the ad layout and all others use the
        // song layout; the layout ids double as view types.
        return Intrinsics.areEqual(this.songs.get(i), "NativeAd") ? R.layout.track_item_ad : R.layout.track_item;
    }


    public interface LongClickListener {
        void onSongLongClick(Song song);
    }

    public interface SongClickListener {
        void onSongClick(Song song);
    }

    public interface SelectionListener {
        void onSelectionChanged(List<Song> selectedSongs);
    }

    /**
     * One row of the list; position records the index it was last bound to.
     */
    public final class SongViewHolder extends RecyclerView.ViewHolder {
        private Integer position;
        private ImageView albumArt;
        private TextView titleTextView;
        private TextView artistTextView;
        private ConstraintLayout constraintLayout;

        public SongViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            // Ad rows get their native ad loaded as soon as the holder is created.
            if (itemView.getId() == getAdViewId(SongAdapter.this)) {
                getAdManager(SongAdapter.this).loadNativeAd(getContext(SongAdapter.this), itemView);
            }
        }


        /**
         * Ad rows only record their position, because their content comes from the load started in
         * the constructor.
         */
        public void bindAd(String isAd, int i) {
            Intrinsics.checkNotNullParameter(isAd, "isAd");
            this.position = i;
        }

        /**
         * Looks up the row's views again on every bind, then sets the texts, the album image, the
         * selected state and the click handlers. The handlers capture this song and index i, and
         * onItemClick uses i to redraw the row.
         */
        public void bind(Song song, int i) {
            Intrinsics.checkNotNullParameter(song, "song");
            View findViewById = this.itemView.findViewById(R.id.imageView);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.imageView)");
            this.albumArt = (ImageView) findViewById;
            View findViewById2 = this.itemView.findViewById(R.id.textViewSongTitle);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.textViewSongTitle)");
            this.titleTextView = (TextView) findViewById2;
            View findViewById3 = this.itemView.findViewById(R.id.textViewArtistName);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "itemView.findViewById(R.id.textViewArtistName)");
            this.artistTextView = (TextView) findViewById3;
            View findViewById4 = this.itemView.findViewById(R.id.mainConstraint);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "itemView.findViewById(R.id.mainConstraint)");
            this.constraintLayout = (ConstraintLayout) findViewById4;


            this.titleTextView.setText(song.getTitle());

            this.artistTextView.setText(song.getArtistName());

            this.position = i;
            // Needs the context captured in onCreateViewHolder; if it is null, this throws. A song
            // without a path loads nothing and shows the fallback icon.
            Context context = SongAdapter.getContext(SongAdapter.this);
            Intrinsics.checkNotNull(context);
            RequestManager requestManager = Glide.with(context);
            String path = song.getPath();
            Context imageContext = SongAdapter.getContext(SongAdapter.this);
            Intrinsics.checkNotNull(imageContext);

            // While loading, the yellow icon shows, and a failed load shows the pink one. The
            // image is center-cropped into albumArt.
            requestManager.load(path == null ? null : FileHelper.toUri(path, imageContext)).error(R.mipmap.music_icon_pink).placeholder(R.mipmap.music_icon_yellow)
                    .centerCrop().fallback(R.mipmap.music_icon_green).into(albumArt);

            ConstraintLayout constraintLayout = this.constraintLayout;
            if (constraintLayout != null) {
                // A row shows as selected when the selection list holds an equal song, so a redraw
                // reflects each toggle.
                constraintLayout.setSelected(SongAdapter.selectedSongsOf(SongAdapter.this).contains(song));
                constraintLayout.setOnClickListener((v) -> {
                    onItemClick(SongAdapter.this, song, i, v);
                });
                constraintLayout.setOnLongClickListener((v) -> onItemLongClick(SongAdapter.this, song, i, v));
            }
        }

        /**
         * A long press outside selection mode starts it: the long click listener hears of it
         * first, then the song is selected as a tap in selection mode would.
         */
        private boolean onItemLongClick(SongAdapter songAdapter, Song song, int i, View view) {
            if (!songAdapter.selectionMode) {
                songAdapter.selectionMode = true;
                if (songAdapter.longClickListener != null) {
                    songAdapter.longClickListener.onSongLongClick(song);
                }
                onItemClick(songAdapter, song, i, view);
            }
            // Returns true even in selection mode, which consumes the press so no click follows; a
            // long press there changes nothing.
            return true;
        }

        /**
         * Outside selection mode, a tap goes to the song click listener. In selection mode it
         * toggles the song in the selection list, passes the updated list to the selection
         * listener and redraws only row i. Example: tapping a selected song removes it and the
         * listener gets the list without it; tapping the song again adds it back.
         */
        private final void onItemClick(SongAdapter songAdapter, Song song, int i, View view) {
            if (!SongAdapter.isSelectionMode(songAdapter)) {
                SongClickListener songClickListener = SongAdapter.getSongClickListener(songAdapter);
                if (songClickListener != null) {
                    songClickListener.onSongClick(song);
                }
            } else {
                SelectionListener selectionListener;
                if (SongAdapter.selectedSongsOf(songAdapter).contains(song)) {
                    SongAdapter.selectedSongsOf(songAdapter).remove(song);
                    selectionListener = SongAdapter.getSelectionListener(songAdapter);
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(songAdapter.getSelectedSongs());
                    }
                } else {
                    SongAdapter.selectedSongsOf(songAdapter).add(song);
                    selectionListener = SongAdapter.getSelectionListener(songAdapter);
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(songAdapter.getSelectedSongs());
                    }
                }
                songAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Static accessors the view holder uses to read the adapter's private state; each returns its
     * field as is.
     */
    public static final boolean isSelectionMode(SongAdapter $this) {
        return $this.selectionMode;
    }

    public static final SelectionListener getSelectionListener(SongAdapter $this) {
        return $this.selectionListener;
    }

    public static final SongClickListener getSongClickListener(SongAdapter $this) {
        return $this.songClickListener;
    }

    public static final AdManager getAdManager(SongAdapter $this) {
        return $this.adManager;
    }

    public static final Context getContext(SongAdapter $this) {
        return $this.context;
    }

    public static final int getAdViewId(SongAdapter $this) {
        return $this.adViewId;
    }

    public static final List selectedSongsOf(SongAdapter $this) {
        return $this.selectedSongs;
    }

}
