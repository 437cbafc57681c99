/*
 * Shows the .mp4 files found one folder level below AppConsts.VIDEO_PATH as a list grouped under
 * folder headers, with pull-to-refresh and an edit mode for sharing or deleting videos. The shared
 * dataList is the single source for the adapter: getFiles() rebuilds it from disk on resume, on
 * pull-down, after a delete and when the "action_refresh_file_list_page" broadcast arrives. The
 * options-menu item toggles edit mode, which shows checkboxes and the bottom menu. Click handlers
 * change the isChecked flags in that list, and the share, select-all and delete buttons read them
 * back.
 */
package com.tornero.biz.customer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.VideoPlay2Activity;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.utils.AppConsts;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.UriUtils;
import com.tornero.biz.customer.utils.Utilities;
import com.tornero.biz.customer.widget.CustomDialog;
import com.tornero.biz.customer.widget.RoundedImageView.RoundedImageView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class VideoFragment extends BaseFragment {

	public static final String TAG = "MainActivity";


	private static final String ARG = "arg";
	/**
	 * Request code for the player screen started by displayMediaAtIndex.
	 */
	private static final int REQUEST_CODE = 1001;
	private RecyclerView recyclerView;
	private MyAdapter adapter;
	/**
	 * Flat list of header rows (type 1, one per folder) and video rows (type 2); adapter positions
	 * index straight into it.
	 */
	private List<MediaEntity> dataList = new ArrayList<>();
	private SmartRefreshLayout ptr;
	private ImageView ivNoResult;
	private RelativeLayout bottomMenu;
	/**
	 * While true, tapping a video row toggles its selection instead of opening the player.
	 */
	private boolean isEditing;
    private ImageButton ib_select_all;

	public VideoFragment() {
	}

	public static VideoFragment newInstance(String param) {
		VideoFragment fragment = new VideoFragment();
		Bundle args = new Bundle();
		args.putString(ARG, param);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void initData() {
		isEditing = false;

		//打开fragment的menu显示功能
		setHasOptionsMenu(true);
	}


	@Override
	protected int getLayoutId() {
		return R.layout.layout_file_list_video;
	}

	/**
	 * 初始化View
	 *
	 * @param saveInstanceState
	 */
	@Override
	protected void initView(View view, Bundle saveInstanceState) {
		recyclerView = view.findViewById(R.id.recycler_view);
		ivNoResult = view.findViewById(R.id.iv_no_result);
		adapter = new MyAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		recyclerView.setHasFixedSize(true);

		//下拉刷新
		ptr = view.findViewById(R.id.ptr);
		// Only pull-to-refresh is used; load-more is disabled, so the empty onLoadMore is never
		// needed.
		ptr.setEnableLoadMore(false);
		ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
			@Override
			public void onLoadMore(@NonNull RefreshLayout refreshLayout) {

			}

			@Override
			public void onRefresh(@NonNull RefreshLayout refreshLayout) {
				Log.d(TAG, "onRefresh()");
				getFiles();
			}
		});


		// bottom menu ---------
		bottomMenu = view.findViewById(R.id.bottomMenu);
		bottomMenu.setVisibility(View.GONE);


		ImageButton shareButton = view.findViewById(R.id.share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds one shareable Uri per checked row through UriUtils rather than a raw file
				// path.
				final ArrayList<Uri> uriList = new ArrayList<Uri>();
				for (int i = 0; i < dataList.size(); i++) {
					final MediaEntity mediaEntity = dataList.get(i);
					if (mediaEntity.isChecked) {
						final File file = new File(mediaEntity.filePath);
						final Uri uri = UriUtils.getUri(getActivity(),file);
						uriList.add(uri);
					}
				}

				if (uriList.size() == 0) {
					ToastUtil.showShortToastByString(mActivity,getString(R.string.please_select_a_video_to_share));
				} else {
					final Intent intent = new Intent();
					// A single Uri goes out as ACTION_SEND with one EXTRA_STREAM; two or more need
					// ACTION_SEND_MULTIPLE with a list extra.
					if (uriList.size() == 1) {
						intent.setAction(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
					} else {
						intent.setAction(Intent.ACTION_SEND_MULTIPLE);
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
					}

					intent.setType("video/*");
					startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
				}
			}
		});


		ib_select_all = view.findViewById(R.id.ib_select_all);
		ib_select_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the button's selected state and applies the new value to video rows only
				// (type 2), so header rows keep their flags.
				boolean selectAll = !ib_select_all.isSelected();
				ib_select_all.setSelected(selectAll);

				if (dataList.size() > 0) {
					for (MediaEntity entity : dataList) {
						if (entity.type == 2) {
							entity.isChecked = selectAll;
						}
					}
					adapter.notifyDataSetChanged();
				}

			}
		});


		ImageButton delButton = view.findViewById(R.id.delete);
		delButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked paths are gathered first only to decide whether anything is selected;
				// the removal itself happens after the user confirms.
				final List<String> deleteFile = new ArrayList();
				for (MediaEntity entity : dataList) {
					if (entity.isChecked) {
						deleteFile.add(entity.filePath);
					}
				}

				if (deleteFile.size() == 0) {
                    ToastUtil.showShortToastByString(getActivity(),getString(R.string.select_video_empty));
				} else {
					CustomDialog mDialog = new CustomDialog(mActivity);
					mDialog.setContentText(getResources().getString(R.string.delete));
					mDialog.setConfirmText(android.R.string.ok);
					mDialog.setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
						@Override
						public void onClick(CustomDialog dialog) {
							// Uses the iterator so rows can be removed while looping; a row is
							// dropped only if its file was really deleted.
							Iterator<MediaEntity> iterator = dataList.iterator();
							while (iterator.hasNext()) {
								MediaEntity mediaEntity = iterator.next();
								if (mediaEntity.isChecked) {
									final File file = new File(mediaEntity.filePath);
									final String parentPath = file.getParent();
									if (file.delete()) {
										iterator.remove();

										// When the last video of a folder is deleted, the folder
										// is removed too, so it no longer shows as an empty
										// header.
										File pf = new File(parentPath);
										final int count = pf.listFiles().length;
										if (count == 0 && pf.exists()) {
											pf.delete();
										}
									}


								}
							}

							// Rebuilds the list from disk, leaves edit mode and posts a refresh
							// event on RxBus so other local-media views update as well.
							getFiles();
							adapter.notifyDataSetChanged();
							setEditing(false);
							RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_REFRESH_MEDIA_LOCAL));
						}
					}).setCancelText(android.R.string.cancel).show();

				}

			}
		});


		// Registered against the activity here and unregistered in onDestroyView, so each view
		// creation pairs with one unregister.
		registerBroadcast();

	}

	private void registerBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_refresh_file_list_page");
		mActivity.registerReceiver(this.mBroadcastReceiver, intentFilter);
	}
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String name = intent.getAction();
			// Any broadcast with the matching action rescans the folder.
			if (name.equals("action_refresh_file_list_page"))
				getFiles();
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.d(TAG, "onHiddenChanged() hidden: " + hidden);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		// Leaving edit mode before the rescan means a returning user never sees stale selections.
		setEditing(false);
		getFiles();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Balances the registerReceiver call made in initView.
		mActivity.unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_normal, menu);
		menu.findItem(R.id.action).setIcon(R.mipmap.ic_edit);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action) {
			// The single menu item acts as a toggle between normal and edit mode.
			setEditing(!this.isEditing);
		}
		return super.onOptionsItemSelected(item);
	}



	private void getFiles() {
		// The list is cleared here because getFiles(String) only appends; the refresh spinner is
		// stopped and the empty-state image is shown when nothing was found.
		dataList.clear();
		getFiles(AppConsts.VIDEO_PATH);
		ivNoResult.setImageResource(R.mipmap.ic_no_video);
		ptr.finishRefresh();
		ivNoResult.setVisibility(dataList.size() > 0 ? View.INVISIBLE : View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	protected void displayMediaAtIndex(int position) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), VideoPlay2Activity.class);
		// Every row's path is passed, headers included, so that the index extra matches the tapped
		// adapter position directly.
		ArrayList<String> filePaths = new ArrayList<>();
		for (MediaEntity entity : dataList) {
			filePaths.add(entity.filePath);
		}
		intent.putStringArrayListExtra("filePaths", filePaths);
		intent.putExtra("isAdmin", 1);
		intent.putExtra("index", position);
		intent.putExtra("isCloudFile", false);
		startActivityForResult(intent, REQUEST_CODE);
		mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}


	public boolean isEditing() {
		return this.isEditing;
	}

	public void setEditing(boolean isEditing) {
		this.isEditing = isEditing;
		// Every mode change clears all selections and the select-all state, then redraws rows with
		// or without checkboxes.
		ib_select_all.setSelected(false);

		for (MediaEntity entity : dataList) {
			entity.isShowCheckBox = this.isEditing;
			entity.isChecked = false;
		}

		// Guards the redraw in case this runs before initView has created the adapter.
		if (adapter != null)
			adapter.notifyDataSetChanged();

		if (this.isEditing) {
			bottomMenu.setVisibility(View.VISIBLE);
		} else {
			bottomMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Scans one level of subfolders under dirPath, adds a header and then its .mp4 files for each
	 * folder, and sorts the result by folder name in descending order.
	 */
	public void getFiles(String dirPath) {

		File file = new File(dirPath);
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File subFile : files) {
					if (subFile.isDirectory()) {
						final File[] subFiles = subFile.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								// Keeps only regular files whose names end in ".mp4"; other files
								// and nested folders are ignored.
								return !TextUtils.isEmpty(name) && name.endsWith(".mp4") && new File(dir, name).isFile();
							}
						});

						if (subFiles == null || subFiles.length == 0) {
							// Folders with no .mp4 files are deleted here; File.delete fails on a
							// folder that still holds other files, so those are simply skipped.
							subFile.delete();
						} else {
							MediaEntity header = new MediaEntity(subFile.getPath(), 1);
							// The folder's name serves as the group key stored as date on the
							// header and on each of its videos.
							String date = new File(subFile.getPath()).getName();
							header.date = date;
							dataList.add(header);

							for (File videoFile : subFiles) {
								if (videoFile.isFile()) {
									MediaEntity entity = new MediaEntity(videoFile.getPath(), 2);
									entity.date = date;
									dataList.add(entity);
								}
							}
						}
					}
				}


				// Sorts descending by folder name; Collections.sort is stable, so each header,
				// added before its videos, stays on top of them. Example: folders "a" and "b" give
				// header b, b's videos, header a, a's videos.
				Collections.sort(dataList, new Comparator<MediaEntity>() {
					@Override
					public int compare(MediaEntity o1, MediaEntity o2) {
						return o2.date.compareTo(o1.date);
					}
				});
			}
		}
	}

	class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			// View type 1 is a folder header; any other type is inflated as a video row.
			if (viewType == 1) {
				View view = LayoutInflater.from(mActivity).inflate(R.layout.item_file_head2, parent, false);
				holder = new HeaderHolder(view);
			} else {
				holder = new MyViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_file2, parent, false));
			}

			return holder;
		}

		@Override
		public int getItemViewType(int position) {
			// Row type comes straight from MediaEntity.type, 1 for headers and 2 for videos.
			return dataList.get(position).type;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final MediaEntity data = dataList.get(position);
			if (holder instanceof HeaderHolder) {
				HeaderHolder headerHolder = (HeaderHolder) holder;

				File file = new File(data.filePath);
				headerHolder.tv_time.setText(file.getName());
				// Recounts the folder's .mp4 files on disk to fill the header's count text.
				String[] subFiles = file.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return !TextUtils.isEmpty(name) && name.endsWith(".mp4") && new File(dir, name).isFile();
					}
				});
				int length = subFiles == null ? 0 : subFiles.length;
				headerHolder.tv_number.setText(String.format(Locale.getDefault(), getString(R.string.videos), length));
			} else if (holder instanceof MyViewHolder) {
				final MyViewHolder mMyViewHolder = (MyViewHolder) holder;
				String videoFilePath = data.filePath;
				Glide.with(mActivity)
						.load(videoFilePath)
						.error(R.mipmap.ic_no_image)
						.into(mMyViewHolder.iv_avater);

				final File file = new File(videoFilePath);
				long length = file.length();
				// Converts bytes to megabytes: 5,242,880 bytes / 1,048,576 = 5.0, shown as
				// "5.00M".
				double mb = length / (double)(1024*1024);//计算容量
				String fileName = file.getName();
				mMyViewHolder.fileName.setText(fileName);
				// getPlayTime opens the file with MediaPlayer, so each bind of a video row reads
				// the file to get its duration.
				mMyViewHolder.tv_time.setText(getPlayTime(videoFilePath));
				mMyViewHolder.tv_size.setText(String.format(Locale.getDefault(), "%.2fM", mb));

				mMyViewHolder.cb.setVisibility(data.isShowCheckBox? View.VISIBLE : View.GONE);
				mMyViewHolder.cb.setChecked(data.isChecked);
				// Checked thumbnails are dimmed to half opacity as the selection cue.
				mMyViewHolder.iv_avater.setAlpha(data.isChecked? 0.5f : 1.0f);

				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isEditing) {
							// The click handler closes over the bound position, so the toggle hits
							// whatever row is at that index when the bind happened.
							dataList.get(position).isChecked = !dataList.get(position).isChecked;

							// After checking a row, select-all lights up only if no video row is
							// left unchecked; unchecking any row always clears it.
							if (data.isChecked) {
								boolean select_all_status = true;
								for (MediaEntity entity : dataList) {
									if (entity.type == 2 && !entity.isChecked) {
										select_all_status = false;
										break;
									}
								}
								ib_select_all.setSelected(select_all_status);
							} else {
								ib_select_all.setSelected(false);
							}
							// Only the tapped row is redrawn to update its checkbox and alpha.
							adapter.notifyItemChanged(position);
						} else {
							displayMediaAtIndex(position);
						}

					}
				});
			}
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they carry no identity across rebuilds of the list.
			return position;
		}

		@Override
		public int getItemCount() {
			return dataList.size();
		}


		/**
		 * Holds the folder name and video-count views for a type 1 row.
		 */
		class HeaderHolder extends RecyclerView.ViewHolder {
			View itemView;
			TextView tv_time;
			TextView tv_number;

			HeaderHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
				tv_time = itemView.findViewById(R.id.tv_time);
				tv_number = itemView.findViewById(R.id.tv_number);
			}
		}



		/**
		 * Holds the thumbnail, name, duration, size and checkbox views for a type 2 row.
		 */
		class MyViewHolder extends RecyclerView.ViewHolder {
			View itemView;
			RoundedImageView iv_avater;
			TextView fileName;
			TextView tv_time;
			TextView tv_size;
			CheckBox cb;

			public MyViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
				iv_avater = itemView.findViewById(R.id.list_item_photo_preview_imageView);
				fileName = itemView.findViewById(R.id.list_item_photo_file_path_textView);
				tv_time = itemView.findViewById(R.id.tv_time);
				tv_size = itemView.findViewById(R.id.tv_size);
				cb = itemView.findViewById(R.id.checkbox);
			}
		}

	}


	/**
	 * One list row: type 1 carries a folder path and type 2 carries a video path; date is the
	 * folder name used for sorting.
	 */
	private class MediaEntity {
		int type; //content, header
		String filePath;

		String date;
		/**
		 * isShowCheckBox follows edit mode and isChecked marks the row for share or delete; both
		 * are reset by setEditing.
		 */
		boolean isShowCheckBox;
		boolean isChecked;

		public MediaEntity(String filePath, int type) {
			this.filePath = filePath;
			this.type = type;
		}
	}


	/**
	 * Prepares a MediaPlayer synchronously to read the length in milliseconds, converts it to
	 * whole seconds and formats it with Utilities.secToTime; 125,000 ms gives 125 seconds.
	 */
	private String getPlayTime(String mUri) {


		int duration = 0;
        // Returned unchanged when the source cannot be opened.
        String timeString = "00:00:00";
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(mUri);
            player.prepare();
            duration = player.getDuration();//毫秒数
            Log.d(TAG, "duration :" + duration);
            timeString = Utilities.secToTime(duration / 1000);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The player is released in finally, so its resources are freed whether or not prepare
            // succeeded.
            player.release();
        }
        return timeString;

	}

}
