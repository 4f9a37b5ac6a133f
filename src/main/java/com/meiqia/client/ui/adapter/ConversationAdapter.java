/*
 * Shows a chat conversation in a RecyclerView by turning each message's adapter type number into a
 * view holder and filling it with text, images, voice clips, files, rich text, rating results or
 * event rows. getItemViewType reads the type from the message, onCreateViewHolder picks a layout
 * for it, and onBindViewHolder fills that layout. Send state, agent name and internal-message
 * styling go through BaseHolder for every holder type that has them. Voice rows share two
 * adapter-wide positions, one for playing and one for downloading, with the audio player callbacks
 * and download pipelines, and each change to them ends in a full list refresh. The insert methods
 * add messages to the shared list, notify the range, then start background voice downloads for the
 * new items.
 */
package com.meiqia.client.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.MFileMessage;
import com.meiqia.client.model.MImageMessage;
import com.meiqia.client.model.MMessage;
import com.meiqia.client.model.MRatingMessage;
import com.meiqia.client.model.MRichReplyMessage;
import com.meiqia.client.model.MRichTextMessage;
import com.meiqia.client.model.MVoiceMessage;
import com.meiqia.client.model.TimeMessage;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.AbsConversionActivity;
import com.meiqia.client.ui.widget.MQChatFileItem;
import com.meiqia.client.ui.widget.MQRichTextItem;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.ImageUtils;
import com.meiqia.client.utils.LogUtils;
import com.meiqia.client.utils.StorageUtil;
import com.meiqia.client.utils.TimeUtils;
import com.meiqia.client.utils.ToastUtil;
import com.meiqia.meiqiasdk.activity.MQPhotoPreviewActivity;
import com.meiqia.meiqiasdk.util.MQAudioPlayerManager;
import com.meiqia.meiqiasdk.util.MQAudioRecorderManager;
import com.meiqia.meiqiasdk.util.MQEmotionUtil;
import com.meiqia.meiqiasdk.util.MQUtils;
import com.orhanobut.logger.Logger;
import com.trello.rxlifecycle.ActivityEvent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The caller's message list is stored by reference, and the insert methods change it in place, so
 * changes made to it from outside must be followed by a notify call.
 */
public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
		View.OnClickListener {
	private static final int NO_POSITION = -1;
	/**
	 * Used to scroll to the newest image once it loads, and to post refreshes onto the main thread
	 * from the background voice filter.
	 */
	private RecyclerView recyclerView;
	//  上下文对象
	private AbsConversionActivity context;
	//  信息列表
	private List<MMessage> messageList;
	//  登录的客服信息
	private MAgent loginAgent;
	/**
	 * Half the screen width; a voice clip gains this much width over 60 seconds of duration.
	 */
	private int mMaxItemWidth;
	//  语音item最小宽度
	private int mMinItemWidth;
	/**
	 * Adapter position of the voice row now playing, or NO_POSITION; binding uses it to pick the
	 * animated icon.
	 */
	private int mCurrentPlayingItemPosition = NO_POSITION;
	//  当前下载状态position
	private int mCurrentDownloadingItemPosition = NO_POSITION;
	private static final String TAG = "ConversationAdapter";
	//  重发接口
	private final OnReSendListener mOnResendListener;
	/**
	 * One shared Runnable, posted from the background filter so that notifyDataSetChanged runs on
	 * the main thread.
	 */
	private Runnable mNotifyDataSetChangedRunnable = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};

	/**
	 * @param conversationActivity 传入activity
	 * @param messageList          信息列表
	 * @param recyclerView
	 * @param listener             重试监听
	 */
	public ConversationAdapter(AbsConversionActivity conversationActivity, List<MMessage> messageList,
							   RecyclerView recyclerView, OnReSendListener listener) {
		this.messageList = messageList;
		this.recyclerView = recyclerView;
		// Read once at construction; binding compares each message's agent with it to hide the
		// name on the logged-in agent's own messages.
		this.loginAgent = new MAgentRepositoryImpl().getLoginMAgent();
		this.context = conversationActivity;
		Point screenSize = CommonUtils.getScreenSize();
		// For example, a 1080-pixel-wide screen gives a maximum of 540 and a minimum of 194 (1080
		// × 0.18 = 194.4, cut to int).
		mMaxItemWidth = (int) (screenSize.x * 0.5f);
		mMinItemWidth = (int) (screenSize.x * 0.18f);
		mOnResendListener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		View v = null;
		switch (viewType) {
			case 1: {
				v = LayoutInflater.from(context).inflate(R.layout.item_text_left_message, null);
				holder = new MessageHolder(v);
				break;
			}
			case 2: {
				v = LayoutInflater.from(context).inflate(R.layout.item_text_right_message, null);
				holder = new MessageHolder(v);
				break;
			}
			case 3: {
				v = LayoutInflater.from(context).inflate(R.layout.item_image_left_message, null);
				holder = new ImageMessageHolder(v);
				break;
			}
			case 4: {
				v = LayoutInflater.from(context).inflate(R.layout.item_image_right_message, null);
				holder = new ImageMessageHolder(v);
				break;
			}

			case 5: {
				v = LayoutInflater.from(context).inflate(R.layout.item_voice_left_message, null);
				holder = new VoiceMessageHolder(v);
				break;
			}
			case 6: {
				v = LayoutInflater.from(context).inflate(R.layout.item_voice_right_message, null);
				holder = new VoiceMessageHolder(v);
				break;
			}
			//  用户上线提示语&人工客服上线
			case 7: {
				v = LayoutInflater.from(context).inflate(R.layout.item_online_event_message, null);
				holder = new OnlineEventHolder(v);
				break;
			}
			case 8: {
				v = LayoutInflater.from(context).inflate(R.layout.item_redirect_event_message, null);
				holder = new MessageHolder(v);
				break;
			}
			case 9: {
				v = LayoutInflater.from(context).inflate(R.layout.item_time_message, null);
				holder = new TimeHolder(v);
				break;
			}
			case 12: {
				v = LayoutInflater.from(context).inflate(R.layout.item_conv_event_message, null); //  十三号与十二号item是同一个可以共用比较合适
				holder = new ConvEventHolder(v);
				break;
			}
			//  十三号与十二号item是同一个
			case 13: {
				v = LayoutInflater.from(context).inflate(R.layout.item_conv_event_message, null);
				holder = new ConvEventHolder(v);
				break;
			}
			case 14: {
				v = LayoutInflater.from(context).inflate(R.layout.item_rating_result, null);
				holder = new RatingHolder(v);
				break;
			}
			case 15: {
				v = LayoutInflater.from(context).inflate(R.layout.item_file_left_message, null);
				holder = new FileMessageHolder(v);
				break;
			}
			case 16: {
				v = LayoutInflater.from(context).inflate(R.layout.item_file_right_message, null);
				holder = new FileMessageHolder(v);
				break;
			}
			case 17:
				// No XML here; the MQRichTextItem widget is itself the item view.
				holder = new RickTextMessageHolder(new MQRichTextItem(context));
				break;


			case 18: {
				v = LayoutInflater.from(context).inflate(R.layout.item_text_right_message_rich_reply, null);
				holder = new RichReplyMessageHolder(v);
				break;
			}
			// An unknown type gets a text holder, but onBindViewHolder's default branch only logs,
			// so the row keeps whatever its layout shows by default.
			default: {
				Log.e(TAG, "no such item" + viewType);
				//  随便写一个
				v = LayoutInflater.from(context).inflate(R.layout.item_text_left_message, null);
				holder = new MessageHolder(v);
			}

		}
		return holder;
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		int type = messageList.get(position).getAdapterType();
		switch (type) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 15: //  fileItem
			case 16:
			// Every type in this group uses a BaseHolder subclass, whose send-state, progress and
			// agent-name views are null when the layout lacks them.
			case 18: {
				final MMessage mcMessage = messageList.get(position);
				final BaseHolder baseHolder = (BaseHolder) holder;
				//  使第二次发送信息，获得是正在发送的状态
				if (baseHolder.sendStateIv != null) {
					switch (mcMessage.getStatus()) {
						case "failed": {
							baseHolder.sendProgressbar.setVisibility(View.GONE);
							baseHolder.sendStateIv.setImageResource(R.drawable.mc_fail);
							baseHolder.sendStateIv.setVisibility(View.VISIBLE);
							// Retry sets the status to sending, refreshes the row at its current
							// adapter position (which may differ from the bound position after
							// insertions), and then hands the message to the resend listener.
							baseHolder.sendStateIv.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									//  重新去请求数据，状态改为发送中
									mcMessage.setStatus("sending");
									int currentPosition = baseHolder.getAdapterPosition();
									// getAdapterPosition gives NO_POSITION once the holder has
									// left the list, so there is nothing to refresh.
									if (currentPosition != RecyclerView.NO_POSITION) {
										notifyItemChanged(currentPosition);
									}
									if (mOnResendListener != null) {
										mOnResendListener.onResend(mcMessage);
									}

								}
							});
							LogUtils.d(TAG, " fail position = " + position);
							break;
						}
						case "sending": {
							baseHolder.sendProgressbar.setVisibility(View.VISIBLE);
							baseHolder.sendStateIv.setVisibility(View.GONE);
							break;
						}
						case "arrived": {
							baseHolder.sendProgressbar.setVisibility(View.GONE);
							baseHolder.sendStateIv.setVisibility(View.GONE);
							break;
						}
						default: {
							baseHolder.sendStateIv.setVisibility(View.GONE);
							baseHolder.sendProgressbar.setVisibility(View.GONE);
						}
					}
				}

				//  设置的客服名字
				if (baseHolder.agentNameTv != null) {

					// The name shows only when the message agent has a non-empty real name that
					// differs from the logged-in agent's, so a colleague's message shows it and
					// one's own does not.
					if (!TextUtils.isEmpty(mcMessage.getAgent().getRealname()) && !mcMessage.getAgent().getRealname().equals(loginAgent.getRealname())) {
						baseHolder.agentNameTv.setVisibility(View.VISIBLE);
						baseHolder.agentNameTv.setText(mcMessage.getAgent().getRealname());
					} else {
						baseHolder.agentNameTv.setVisibility(View.GONE);
						baseHolder.normalState();
					}

					//  客服发送内部消息
					if ("internal".equals(mcMessage.getType())) {
						baseHolder.assistantState();
					} else {
						baseHolder.normalState();
					}
				}

				//  处理不同的消息布局
				switch (mcMessage.getAdapterType()) {
					case 1:
					case 2: {
						final MessageHolder textMessageHolder = (MessageHolder) holder;
						if (!TextUtils.isEmpty(mcMessage.getContent())) {
							textMessageHolder.textTv.setText(MQEmotionUtil.getEmotionText(textMessageHolder.textTv.getContext(), mcMessage.getContent(), 20));
						}
						break;
					}
					case 3:
					case 4: {
						final ImageMessageHolder imageMessageHolder = (ImageMessageHolder) holder;
						String url = ((MImageMessage) mcMessage).getPicUrl();
						// The remote URL is preferred; when it is null, the local path is loaded
						// as a file URI.
						if (url == null) {
							url = "file://" + ((MImageMessage) mcMessage).getLocalPath();
						}
						final String finalUrl = url;
						// The tag records which URL this holder is bound to now; the Glide
						// callback checks it so a recycled holder does not show an image loaded
						// for an earlier message.
						imageMessageHolder.picIv.setTag(R.id.content_pic, finalUrl);
						// The target is a square a quarter of the smaller screen side; a 1080×1920
						// screen gives 270×270.
						int width = Math.min(MQUtils.getScreenWidth(context) / 4, MQUtils.getScreenHeight(context) / 4);
						Glide.with(context).load(url).asBitmap().dontAnimate().into(
								new SimpleTarget<Bitmap>(width, width) {
									@Override
									public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
										if (!finalUrl.equals(imageMessageHolder.picIv.getTag(R.id.content_pic))) {
											return;
										}
										imageMessageHolder.picIv.setImageDrawable(ImageUtils.getRoundedDrawable(context, resource, 12f));
										// When the last item's image arrives, the list scrolls to
										// the end again, so it stays at the bottom after the image
										// is set.
										if (position == getItemCount() - 1) {
											//  滚动到相应的位置
											recyclerView.smoothScrollToPosition(getItemCount() - 1);
										}
										// The preview click is set only after the image loads, so
										// an image that never loads opens no preview.
										imageMessageHolder.picIv.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												context.startActivity(MQPhotoPreviewActivity.newIntent(context, StorageUtil.getImageDir(), finalUrl));
											}
										});
									}
								});
						break;
					}

					case 5:
					case 6: {
						handleBindVoiceItem((VoiceMessageHolder) holder, (MVoiceMessage) mcMessage, position);
						break;
					}
					case 15:
					case 16: {
						handleBindFileItem((FileMessageHolder) holder, position, (MFileMessage) mcMessage);
						break;
					}
					case 18: {
						MRichReplyMessage richReplyMessage;
						RichReplyMessageHolder richReplyTextHolder = (RichReplyMessageHolder) holder;
						richReplyMessage = (MRichReplyMessage) mcMessage;

						// Rich content is preferred; it falls back to plain content when empty.
						String htmlContent = TextUtils.isEmpty(richReplyMessage.getRich_content()) ? richReplyMessage.getContent() : richReplyMessage.getRich_content();

						// Colour 0 is fully transparent, so the row's own background shows through
						// the WebView.
						richReplyTextHolder.webView.setBackgroundColor(0);
						richReplyTextHolder.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
						richReplyTextHolder.webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
						break;
					}
				}
				break;
			}

			case 7: {
				final OnlineEventHolder onlineEventHolder = (OnlineEventHolder) holder;
				// Loads a fixed remote image into the avatar, with a thumbnail at 0.1 of full size
				// shown first.
				Glide.with(context).load("http://bbs.lidroid.com/static/image/common/logo.png").asBitmap().dontAnimate().thumbnail(0.1f).into(onlineEventHolder.avatar);
				break;
			}

			// The redirect event layout is static, so nothing is bound.
			case 8:
				break;
			case 9: {
				TimeHolder timeHolder = (TimeHolder) holder;
				timeHolder.timeTv.setText(((TimeMessage) messageList.get(position)).getTime());
				break;
			}
			case 14: {
				RatingHolder resultHolder = (RatingHolder) holder;
				MRatingMessage mcMessage = (MRatingMessage) messageList.get(position);
				// Levels 0, 1 and 2 map to bad, middle and good; any other level leaves the icon,
				// label and background as the recycled row had them.
				switch (mcMessage.getLevel()) {
					case 0:
						resultHolder.levelImg.setImageResource(R.drawable.ic_angry_face);
						resultHolder.levelTv.setText(R.string.mq_comment_bad);
						resultHolder.levelBg.setBackgroundResource(R.drawable.bg_level_shape_angry);
						break;
					case 1:
						resultHolder.levelImg.setImageResource(R.drawable.ic_neutral_face);
						resultHolder.levelTv.setText(R.string.mq_comment_middle);
						resultHolder.levelBg.setBackgroundResource(R.drawable.bg_level_shape_neutral);
						break;
					case 2:
						resultHolder.levelImg.setImageResource(R.drawable.ic_smiling_face);
						resultHolder.levelTv.setText(R.string.mq_comment_good);
						resultHolder.levelBg.setBackgroundResource(R.drawable.bg_level_shape_smiling);
						break;
					default:
						break;
				}
				// created_on is parsed as a long timestamp; a non-numeric value throws
				// NumberFormatException during binding.
				String customerComment = context.getResources().getString(R.string.mq_comment_customer) + " "
						+ TimeUtils.parseTime(Long.parseLong(messageList.get(position).getCreated_on()));
				resultHolder.timeTv.setText(customerComment);
				resultHolder.contentTv.setText(mcMessage.getContent());
				break;
			}

			case 12: {
				final ConvEventHolder convEventHolder = (ConvEventHolder) holder;
				convEventHolder.timeTv.setText(TimeUtils.parseTime(Long.parseLong(messageList.get(position).getCreated_on())));
				break;
			}
			case 13: {
				final ConvEventHolder requestHolder = (ConvEventHolder) holder;
				String dateFromString = messageList.get(position).getCreated_on();
				String text = TimeUtils.parseTime(Long.parseLong(dateFromString));
				// Type 13 puts the same parsed time into the send_rating_formatter string, while
				// type 12 shows the bare time.
				requestHolder.timeTv.setText(String.format(context.getString(R.string.send_rating_formatter), text));
				break;
			}
			case 17: {
				RickTextMessageHolder rickTextMessageHolder = (RickTextMessageHolder) holder;
				MRichTextMessage message = (MRichTextMessage) messageList.get(position);
				rickTextMessageHolder.richTextItem.setMessage(message);
				break;
			}
			default: {
				Log.e(TAG, "no such type" + type);
			}
		}
	}

	private void handleBindFileItem(FileMessageHolder holder, int position, final MFileMessage mcMessage) {
		// The file item gets the adapter and position so it can report back, and the activity as
		// its state callback.
		holder.fileItem.initFileItem(context, position, this, mcMessage);
		holder.fileItem.setFileStateCallback(context);
		// File state 0 is success, 1 is downloading with progress, 2 is initial and 3 is failed;
		// other values leave the item as initFileItem set it.
		switch (mcMessage.getFileState()) {
			case 0:
				holder.fileItem.downloadSuccessState();
				break;

			case 1:
				holder.fileItem.downloadingState();
				holder.fileItem.setProgress(mcMessage.getProgress());
				break;
			case 2:
				holder.fileItem.downloadInitState();
				break;
			case 3:
				holder.fileItem.downloadFailedState();
				break;
			default:
				break;
		}

	}

	@Override
	public int getItemCount() {
		return messageList.size();
	}


	@Override
	public int getItemViewType(int position) {
		// The message decides its own view type, and this one number drives both
		// onCreateViewHolder and onBindViewHolder.
		return messageList.get(position).getAdapterType();
	}

	public void insertToTop(List<MMessage> mMessageList) {
		// The new messages go in front of the old ones in their given order; the range is notified
		// before voice downloads start posting full refreshes.
		messageList.addAll(0, mMessageList);
		notifyItemRangeInserted(0, mMessageList.size());
		downloadVoiceOnInsert(mMessageList);
	}

	public void insertToBottom(List<MMessage> mMessageList) {
		// The start is captured before addAll; with 10 items and 3 new ones, positions 10 to 12
		// are notified.
		int startPosition = messageList.size();
		messageList.addAll(mMessageList);
		notifyItemRangeInserted(startPosition, mMessageList.size());
		downloadVoiceOnInsert(mMessageList);
	}

	public void insert(MMessage message, int position) {
		// The position must be from 0 to the list size inclusive, or add throws
		// IndexOutOfBoundsException.
		messageList.add(position, message);
		notifyItemInserted(position);
		downloadVoiceOnInsert(Arrays.asList(message));
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Also used for the redirect event layout; normal styling gives the right-hand bubble with
	 * white text, and assistant styling gives the inner bubble and its text colour.
	 */
	public class MessageHolder extends BaseHolder {
		public TextView textTv;

		public MessageHolder(View itemView) {
			super(itemView);
			textTv = (TextView) itemView.findViewById(R.id.content_text);
		}

		@Override
		public void normalState() {

			textTv.setBackgroundResource(R.drawable.ic_bg_msg_right);
			textTv.setTextColor(context.getResources().getColor(R.color.white));
		}

		@Override
		public void assistantState() {
			textTv.setBackgroundResource(R.drawable.ic_bg_msg_inner);
			textTv.setTextColor(context.getResources().getColor(R.color.textColorChatInner));

		}


	}

	/**
	 * Styling hooks that onBindViewHolder calls on every holder with an agent-name view;
	 * BaseHolder gives empty defaults.
	 */
	private interface SendState {
		void normalState();

		void assistantState();
	}

	private class RatingHolder extends RecyclerView.ViewHolder {
		public TextView timeTv;
		public ImageView levelImg;
		public TextView levelTv;
		public View levelBg;
		public TextView contentTv;

		public RatingHolder(View itemView) {
			super(itemView);
			timeTv = (TextView) itemView.findViewById(R.id.timeTv);
			levelImg = (ImageView) itemView.findViewById(R.id.levelImg);
			levelTv = (TextView) itemView.findViewById(R.id.levelTv);
			levelBg = itemView.findViewById(R.id.levelBg);
			contentTv = (TextView) itemView.findViewById(R.id.contentTv);
		}
	}

	private class TimeHolder extends RecyclerView.ViewHolder {
		public TextView timeTv;

		public TimeHolder(View itemView) {
			super(itemView);
			timeTv = (TextView) itemView.findViewById(R.id.timeTv);
		}
	}

	private class ConvEventHolder extends RecyclerView.ViewHolder {
		public TextView timeTv;

		public ConvEventHolder(View itemView) {
			super(itemView);
			timeTv = (TextView) itemView.findViewById(R.id.convTimeTv);
		}
	}

	private class OnlineEventHolder extends RecyclerView.ViewHolder {
		public CircleImageView avatar;

		public OnlineEventHolder(View itemView) {
			super(itemView);
			avatar = (CircleImageView) itemView.findViewById(R.id.avatar);
		}
	}


	/**
	 * 	BaseHolder
	 */
	public class BaseHolder extends RecyclerView.ViewHolder implements SendState {
		/**
		 * Each view is looked up by id and is null when the layout lacks it; onBindViewHolder
		 * checks sendStateIv and agentNameTv before use.
		 */
		public ImageView sendStateIv;
		public ProgressBar sendProgressbar;
		public TextView agentNameTv;

		public BaseHolder(View itemView) {
			super(itemView);
			sendStateIv = (ImageView) itemView.findViewById(R.id.send_state);
			sendProgressbar = ((ProgressBar) itemView.findViewById(
					R.id.progress_bar));
			agentNameTv = (TextView) itemView.findViewById(R.id.agent_name);
		}

		@Override
		public void normalState() {

		}

		@Override
		public void assistantState() {

		}
	}

	/**
	 * MFileMessage消息
	 */
	public class FileMessageHolder extends BaseHolder {
		public MQChatFileItem fileItem;

		public FileMessageHolder(View itemView) {
			super(itemView);
			fileItem = (MQChatFileItem) itemView.findViewById(R.id.content_file);
		}
	}

	/**
	 * MImageMessage消息
	 */
	public class ImageMessageHolder extends BaseHolder {
		public ImageView picIv;

		public ImageMessageHolder(View itemView) {
			super(itemView);
			picIv = ((ImageView) itemView.findViewById(R.id.content_pic));
		}
	}

	/**
	 * MVoiceMessage消息
	 */
	public class VoiceMessageHolder extends BaseHolder {
		public ImageView mVoiceAnimIv;
		public TextView mVoiceContentTv;
		public View mVoiceContainerRl;

		public VoiceMessageHolder(View itemView) {
			super(itemView);
			mVoiceAnimIv = (ImageView) itemView.findViewById(R.id.iv_voice_anim);
			mVoiceContentTv = (TextView) itemView.findViewById(R.id.tv_voice_content);
			mVoiceContainerRl = itemView.findViewById(R.id.rl_voice_container);
		}

		public void normalState() {

		}

		public void assistantState() {

		}
	}

	/**
	 * 富文本消息
	 */
	public class RickTextMessageHolder extends BaseHolder {
		public MQRichTextItem richTextItem;

		public RickTextMessageHolder(MQRichTextItem itemView) {
			// The rich text widget is both the item view and the content, so the BaseHolder
			// lookups run against it.
			super(itemView);
			richTextItem = itemView;
		}

	}

	/**
	 * MRichReplyMessage消息
	 */
	public class RichReplyMessageHolder extends BaseHolder {
		public WebView webView;

		public RichReplyMessageHolder(View itemView) {
			super(itemView);
			webView = (WebView) itemView.findViewById(R.id.webview);
		}

		public void normalState() {

		}

		public void assistantState() {

		}
	}

	/**
	 * 语音消息
	 */
	private void handleBindVoiceItem(final VoiceMessageHolder voiceMessageHolder, final MVoiceMessage voiceMessage, final int position) {
		// The click passes the holder's current adapter position, not the bound one, so play state
		// follows the row after insertions shift it.
		voiceMessageHolder.mVoiceContainerRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClickVoiceBtn(voiceMessage, voiceMessageHolder.getAdapterPosition());
			}
		});

		ViewGroup.LayoutParams layoutParams = voiceMessageHolder.mVoiceContainerRl.getLayoutParams();
		// A duration of -1 shows no length and the minimum width; otherwise width grows linearly,
		// so on a 1080 screen 10 seconds gives 194 + 9 × 10 = 284, 60 seconds gives 734, and
		// longer clips keep growing.
		if (voiceMessage.getDuration() == -1) {
			voiceMessageHolder.mVoiceContentTv.setText("");
			layoutParams.width = mMinItemWidth;
		} else {
			voiceMessageHolder.mVoiceContentTv.setText(voiceMessage.getDuration() + "\"");
			layoutParams.width = (int) (mMinItemWidth + (mMaxItemWidth / 60f) * voiceMessage.getDuration());
		}
		voiceMessageHolder.mVoiceContainerRl.setLayoutParams(layoutParams);

		// Only the row at the playing position gets the playing drawable, which is cast to
		// AnimationDrawable and started; every other row gets the still icon for its side.
		if (mCurrentPlayingItemPosition != position) {
			if (voiceMessage.getAdapterType() == 5) {
				voiceMessageHolder.mVoiceAnimIv.setImageResource(R.drawable.mq_voice_left_normal);
			} else {
				voiceMessageHolder.mVoiceAnimIv.setImageResource(R.drawable.mq_voice_right_normal);
			}
		} else {
			if (voiceMessage.getAdapterType() == 5) {
				voiceMessageHolder.mVoiceAnimIv.setImageResource(R.drawable.mq_voice_left_playing);
			} else {
				voiceMessageHolder.mVoiceAnimIv.setImageResource(R.drawable.mq_voice_right_playing);
			}
			AnimationDrawable animationDrawable = (AnimationDrawable) voiceMessageHolder.mVoiceAnimIv.getDrawable();
			animationDrawable.start();
		}
	}

	/**
	 * With no local file, current playback stops and the clip is downloaded then played; with one,
	 * tapping the row that is playing stops it, and tapping any other row starts it.
	 */
	private void handleClickVoiceBtn(MVoiceMessage voiceMessage, int position) {
		if (TextUtils.isEmpty(voiceMessage.getLocalPath())) {
			// 取消当前正在播放的音频的动画
			stopPlayVoice();
			downloadAndPlayVoice(voiceMessage, position);
		} else {
			if (MQAudioPlayerManager.isPlaying() && mCurrentPlayingItemPosition == position) {
				stopPlayVoice();
			} else {
				startPlayVoiceAndRefreshList(voiceMessage.getLocalPath(), position);
			}
		}
	}

	/**
	 * stopPlayVoice
	 */
	public void stopPlayVoice() {
		// Clears the playing position and refreshes every row so no animated icon is left running.
		MQAudioPlayerManager.stop();
		mCurrentPlayingItemPosition = NO_POSITION;
		notifyDataSetChanged();
	}

	private void startPlayVoiceAndRefreshList(String audioFilePath, final int position) {
		// Both callbacks clear the playing position and refresh, so the icon goes back to still
		// when the clip ends or fails.
		MQAudioPlayerManager.playSound(audioFilePath, new MQAudioPlayerManager.Callback() {

			@Override
			public void onError() {
				mCurrentPlayingItemPosition = NO_POSITION;
				notifyDataSetChanged();
			}

			@Override
			public void onCompletion() {
				mCurrentPlayingItemPosition = NO_POSITION;
				notifyDataSetChanged();
			}
		});
		// Set after playSound returns, then a full refresh turns this row's icon into the
		// animation.
		mCurrentPlayingItemPosition = position;
		notifyDataSetChanged();
	}

	private void downloadAndPlayVoice(final MVoiceMessage voiceMessage, final int position) {
		// 下载音频并刷新列表
		mCurrentDownloadingItemPosition = position;
		MQApplication.getInstance().getUploadApi()
				.asynchronousDownload(voiceMessage.getVoiceUrl()).
				compose(context.<ResponseBody>bindUntilEvent(ActivityEvent.DESTROY))
				.subscribeOn(Schedulers.io())
				.flatMap(new Func1<ResponseBody, Observable<File>>() {
					@Override
					public Observable<File> call(ResponseBody responseBody) {
						//写入SD卡
						File voiceFile = MQAudioRecorderManager.getCachedVoiceFileByUrl(context, voiceMessage.getVoiceUrl());
						StorageUtil.writeFile(voiceFile, responseBody.byteStream());
						setVoiceMessageDuration(voiceMessage, voiceFile.getAbsolutePath());
						return Observable.just(voiceFile);
					}
				})
				.compose(context.<File>bindUntilEvent(ActivityEvent.DESTROY))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<File>() {
					@Override
					public void call(File file) {
						// Plays only if no other row was tapped for download in the meantime.
						if (mCurrentDownloadingItemPosition == position) {
							startPlayVoiceAndRefreshList(file.getAbsolutePath(), position);
						}
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						// Failure only shows a toast; the downloading position is left as it was.
						ToastUtil.show(R.string.mq_download_audio_failure);
					}
				});
	}

	private void setVoiceMessageDuration(final MVoiceMessage voiceMessage, final String audioFilePath) {
		// Local path and duration are what the voice bind and click code read, so both are set
		// together from the same file.
		voiceMessage.setLocalPath(audioFilePath);
		voiceMessage.setDuration(MQAudioPlayerManager.getDurationByFilePath(context, audioFilePath));
	}


	/**
	 * 插入时，下载voice
	 */
	public void downloadVoiceOnInsert(List<MMessage> mMessageList) {
		// The filter runs on the io thread and drops non-voice messages; a voice message whose
		// file is already on disk gets its path and duration and a posted refresh, and only the
		// rest go on to download.
		Observable.from(mMessageList)
				.subscribeOn(Schedulers.io())
				.filter(new Func1<MMessage, Boolean>() {
					@Override
					public Boolean call(MMessage mcMessage) {
						if (mcMessage instanceof MVoiceMessage) {
							MVoiceMessage voiceMessage = ((MVoiceMessage) mcMessage);
							File localFile = null;
							if (!TextUtils.isEmpty(voiceMessage.getLocalPath())) {
								localFile = new File(voiceMessage.getLocalPath());
							}
							// The stored local path is tried first; when it is empty or its file
							// is gone, the cache file for the voice URL is tried instead.
							if (localFile == null || !localFile.exists()) {
								localFile = MQAudioRecorderManager.getCachedVoiceFileByUrl(context, voiceMessage.getVoiceUrl());
							}

							// 如果本地已经存在音频文件，则不下载音频
							if (localFile != null && localFile.exists()) {
								setVoiceMessageDuration(voiceMessage, localFile.getAbsolutePath());
								recyclerView.post(mNotifyDataSetChangedRunnable);
								return false;
							} else {
								return true;
							}
						}
						return false;
					}
				}).cast(MVoiceMessage.class).flatMap(new Func1<MVoiceMessage, Observable<MVoiceMessage>>() {
			@Override
			public Observable<MVoiceMessage> call(MVoiceMessage voiceMessage) {
				Observable<MVoiceMessage> observable;
				try {
					// Each download is synchronous on the io thread; an IOException is logged and
					// yields an empty stream so the other messages still download, while any other
					// exception reaches the error action and ends the stream.
					ResponseBody responseBody = MQApplication.getInstance().getUploadApi().synchronousDownload(voiceMessage.getVoiceUrl()).execute().body();
					File voiceFile = MQAudioRecorderManager.getCachedVoiceFileByUrl(context, voiceMessage.getVoiceUrl());
					StorageUtil.writeFile(voiceFile, responseBody.byteStream());
					setVoiceMessageDuration(voiceMessage, voiceFile.getAbsolutePath());
					observable = Observable.just(voiceMessage);
				} catch (IOException e) {
					Logger.e(e.getMessage());
					observable = Observable.empty();
				}
				return observable;
			}
		})
				.compose(context.<MVoiceMessage>bindUntilEvent(ActivityEvent.DESTROY))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<MVoiceMessage>() {
					@Override
					public void call(MVoiceMessage voiceMessage) {
						// Each downloaded clip triggers a full refresh so its duration text and
						// width appear.
						notifyDataSetChanged();
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						Logger.e(throwable.getMessage());
					}
				});
	}

	/**
	 * Called from the fail icon's click after the message is set to sending and its row refreshed;
	 * the implementer does the actual resend.
	 */
	public interface OnReSendListener {
		void onResend(MMessage message);
	}
}
