/*
 * Lets the user pick an image from device media grouped by folder, or take a new photo with a
 * camera app. Once the view exists, MediaStoreLoader's items are loaded off the main thread,
 * sorted newest first and grouped by folder, and the grid shows the Camera folder by default.
 * Event-bus callbacks handle folder choices and grid taps. A tap on an image or a finished capture
 * hands an item to the listener set by show, and the fragment pops itself off the back stack.
 */
package com.quavarix.mianji.ui.media.picker

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.takePhotoRequestCode
import com.quavarix.mianji.event.OnItemClickEvent
import com.quavarix.mianji.event.SelectorMediaDirectoryEvent
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.media.ImageItem
import com.quavarix.mianji.media.MediaItem
import com.quavarix.mianji.media.MediaStoreLoader
import com.quavarix.mianji.ui.BaseFragment
import com.quavarix.mianji.ui.media.adapter.MediaContentAdapter
import com.quavarix.mianji.ui.media.adapter.MediaDirectoryAdapter
import com.quavarix.mianji.util.StoragePaths
import com.quavarix.mianji.util.setOnClick
import com.quavarix.mianji.view.decoration.GridSpacingDecoration
import java.io.File
import java.util.Collections
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class MediaPickerFragment : BaseFragment() {
    /**
     * Assigned in onViewCreated; because it is lateinit, any read before that throws.
     */
    lateinit var mediaPickerAdapter: MediaContentAdapter

    /**
     * Maps each folder display name to that folder's items, newest first; the directory adapter
     * gets this map after each load.
     */
    val directories = mutableMapOf<String, MutableList<MediaItem>>()

    /**
     * Shared with the grid adapter, so it is changed in place and then followed by
     * notifyDataSetChanged. Grid position p maps to index p - 1, because position 0 launches the
     * camera.
     */
    val displayedItems = mutableListOf<MediaItem>()

    var listener: OnMediaSelectedListener? = null

    companion object {
        /**
         * Replaces the activity's content with a new picker, with slide animations for enter and
         * pop. Adding it to the back stack lets back navigation or popBackStack remove it.
         */
        fun show(activity: FragmentActivity, listener: OnMediaSelectedListener): MediaPickerFragment {
            val fragment = MediaPickerFragment()
            fragment.listener = listener
            activity.supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.inputmethod_type_dialog, 0, 0, R.anim.inputmethod_type_dialog_close)
                    .addToBackStack(null)
                    .replace(android.R.id.content, fragment)
                    .commit()
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_media_picker, container, false)
    }

    /**
     * Runs on the main thread when a folder is chosen: it closes the panel, and only for a known
     * folder name does it show that folder's items and put the name in the header.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectorMediaDirectoryEvent) {
        hideDirectories()
        displayedItems.clear()
        val list = directories[event.directoryName]
        if (list != null) {
            displayedItems.addAll(list)
            mediaPickerAdapter.notifyDataSetChanged()
            view!!.findViewById<TextView>(R.id.directoryNameView).text = event.directoryName
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = GridLayoutManager(context, 4)
        this.view!!.findViewById<RecyclerView>(R.id.mediaPickerRecyclerView).layoutManager = layoutManager
        val decoration = GridSpacingDecoration(activity.dip(0.5f), 4)
        this.view!!.findViewById<RecyclerView>(R.id.mediaPickerRecyclerView).addItemDecoration(decoration)
        mediaPickerAdapter = MediaContentAdapter(displayedItems)
        this.view!!.findViewById<RecyclerView>(R.id.mediaPickerRecyclerView).adapter = mediaPickerAdapter
        val directoryAdapter = MediaDirectoryAdapter()
        this.view!!.findViewById<RecyclerView>(R.id.directoryRecyclerView).adapter = directoryAdapter
        this.view!!.findViewById<RecyclerView>(R.id.directoryRecyclerView).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // Loading runs on a new thread, and results come back on the main thread because the
        // lambda touches views and adapters; load errors go to ErrorHandler.
        val mediaContentSubscription = MediaStoreLoader
                .load(context)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Newest first
                    Collections.sort(it) { o1, o2 ->
                        o2.modifiedDate.compareTo(o1.modifiedDate)
                    }
                    // Groups items under bucketDisplayName, keeping the sorted order inside each
                    // folder; an absent or empty list is replaced by a new one in the map. Items
                    // in the folder named Camera also go into the grid list.
                    it.forEach {
                        var list = directories[it.bucketDisplayName]
                        if (list == null || list.isEmpty()) {
                            list = mutableListOf<MediaItem>()
                            directories[it.bucketDisplayName] = list
                        }
                        list.add(it)
                        if ("Camera".equals(it.bucketDisplayName)) {
                            displayedItems.add(it)
                        }
                    }
                    // Example: 3 Camera items out of 10 shows those 3 under the header Camera,
                    // while no Camera items shows all 10 and leaves the header unchanged.
                    if (displayedItems.size == 0) {
                        displayedItems.addAll(it)
                    } else {
                        this.view!!.findViewById<TextView>(R.id.directoryNameView).text = "Camera"
                    }
                    mediaPickerAdapter.notifyDataSetChanged()
                    log { directories }
                    directoryAdapter.loadDirectories(directories)
                    directoryAdapter.notifyDataSetChanged()
                }, ErrorHandler)
        addSubscription(mediaContentSubscription)
        setupClickListeners()
    }

    /**
     * The header toggles the panel by its current visibility. hideDirectories sets INVISIBLE only
     * when its animation ends, so a tap during the slide-out still counts as visible.
     */
    fun setupClickListeners() {
        view!!.findViewById<TextView>(R.id.directoryNameView).setOnClick {
            if (view!!.findViewById<FrameLayout>(R.id.mediaDirectoryLayout).visibility == View.INVISIBLE) {
                showDirectories()
            } else {
                hideDirectories()
            }
        }
        view!!.findViewById<ImageView>(R.id.backImageView).setOnClick {
            activity.onBackPressed()
        }

    }

    /**
     * Position 0 launches the camera; any other position p selects displayedItems[p - 1], so
     * position 3 picks the third item. Only image items are accepted, and the picker pops itself
     * before calling the listener.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: OnItemClickEvent) {
        if (event.position == 0) {
            launchCamera()
        } else {
            val mediaItem = displayedItems[event.position - 1]
            if (mediaItem is ImageItem) {
                activity.supportFragmentManager.popBackStack()
                listener?.onMediaSelected(mediaItem)
            }
        }
    }

    /**
     * Target of the pending capture, read again in onActivityResult to build the result's file
     * URI.
     */
    private var tempFile: File? = null

    /**
     * Asks a camera app to write into tempFile through EXTRA_OUTPUT. The result returns to
     * onActivityResult under takePhotoRequestCode.
     */
    fun launchCamera() {
        val sdStatus: String = Environment.getExternalStorageState()
        // The file, named by the current time, is created only on mounted storage; otherwise no
        // camera is launched.
        tempFile = if (sdStatus == Environment.MEDIA_MOUNTED) File.createTempFile(System.currentTimeMillis().toString(), StoragePaths.jpegExtension, StoragePaths.ensureImageDir()) else null
        if (sdStatus == Environment.MEDIA_MOUNTED && tempFile != null) {
            try {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val photoUri = Uri.fromFile(tempFile)
                intent.putExtra("orientation", 0)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                startActivityForResult(intent, takePhotoRequestCode)
            } catch (e: ActivityNotFoundException) {
                // No camera app available; ignore the request
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == takePhotoRequestCode) {
            val mediaItem = ImageItem(0, null, "file://" + tempFile?.path, null, null, null, 0L)
            listener?.onMediaSelected(mediaItem)
            activity.supportFragmentManager.popBackStack()
        }
    }

    /**
     * Turns the arrow upward and slides the panel in, making it VISIBLE as the animation starts so
     * the slide can be seen.
     */
    fun showDirectories() {
        view!!.findViewById<ImageView>(R.id.directoryTriangleImageView).setImageResource(R.mipmap.triangle_upward)
        val showAnim = AnimationUtils.loadAnimation(activity, R.anim.inputmethod_type_dialog)
        showAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {

            }

            override fun onAnimationStart(animation: Animation?) {
                view!!.findViewById<FrameLayout>(R.id.mediaDirectoryLayout).visibility = View.VISIBLE
            }
        })
        view!!.findViewById<FrameLayout>(R.id.mediaDirectoryLayout).startAnimation(showAnim)
    }

    /**
     * Turns the arrow downward and slides the panel out; it becomes INVISIBLE only once the
     * animation ends.
     */
    fun hideDirectories() {
        view!!.findViewById<ImageView>(R.id.directoryTriangleImageView).setImageResource(R.mipmap.triangle_downward)
        val hideAnim = AnimationUtils.loadAnimation(activity, R.anim.inputmethod_type_dialog_close)
        hideAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                view!!.findViewById<FrameLayout>(R.id.mediaDirectoryLayout).visibility = View.INVISIBLE
            }

            override fun onAnimationStart(animation: Animation?) {

            }
        })
        view!!.findViewById<FrameLayout>(R.id.mediaDirectoryLayout).startAnimation(hideAnim)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Gets the picked item, either from a tap on an image in the grid or from a finished camera
     * capture.
     */
    interface OnMediaSelectedListener {
        fun onMediaSelected(item: MediaItem)
    }

}
