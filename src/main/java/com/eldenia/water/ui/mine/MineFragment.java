/*
 * Settings screen that shows the user's name, daily goal, reminder switch and avatar on a settings
 * dashboard view. It reads and writes these through WaterRepository and UserSessionManager, and
 * turns dashboard callbacks into dialogs, a WeChat login request or reminder changes. Turning
 * reminders on goes through a consent dialog and then, on Android 13 and later, a notification
 * permission request whose callback saves the result and schedules reminders through
 * ReminderScheduler. onCreateView must run first, because onViewCreated, onResume and every
 * handler use the binding and repository it creates. onResume re-checks the permission and redraws
 * the dashboard, and the avatar loads through one Glide target that is cleared before each reload
 * and when the view is destroyed.
 */
package com.eldenia.water.ui.mine;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.eldenia.water.R;
import com.eldenia.water.data.WaterRepository;
import com.eldenia.water.databinding.FragmentMineBinding;
import com.eldenia.water.reminder.ReminderScheduler;
import com.eldenia.water.user.UserSessionManager;
import com.eldenia.water.utils.ImmersiveModeUtil;
import com.eldenia.water.utils.PrivacyPolicyLoader;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Calendar;

public class MineFragment extends Fragment {
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    private FragmentMineBinding binding;
    private WaterRepository repository;
    private UserSessionManager userSessionManager;
    private IWXAPI weChatApi;
    private CustomTarget<Bitmap> avatarTarget;
    /**
     * Registered as a field initializer so registration happens while the fragment is being
     * created, before it starts, as the result API requires.
     */
    private final ActivityResultLauncher<String> notificationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                // The result can arrive after the view is destroyed; the answer is then dropped
                // and nothing is saved or scheduled.
                if (repository == null || binding == null) return;
                repository.setReminderEnabled(granted);
                binding.settingsDashboard.setReminderEnabled(granted);
                if (granted) ReminderScheduler.schedule(requireContext());
                else Toast.makeText(requireContext(), "未获得通知权限，提醒未开启", Toast.LENGTH_SHORT).show();
            });

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        binding = FragmentMineBinding.inflate(inflater, container, false);

        // A new repository and session manager are built each time the view is created; the
        // handlers below use these instances.
        repository = new WaterRepository(requireContext());
        userSessionManager = new UserSessionManager(requireContext());
        weChatApi = WXAPIFactory.createWXAPI(requireContext(), WECHAT_APP_ID, true);
        // Registering the id with the WeChat SDK lets the later sendReq in startWeChatLogin reach
        // the WeChat client.
        weChatApi.registerApp(WECHAT_APP_ID);

        return binding.getRoot();
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);

        binding.settingsDashboard.setOnSettingsActionListener(new SettingsDashboardView.OnSettingsActionListener() {
            @Override
            public void onAvatarRequested() {
                // Tapping the avatar only starts a login when the user is logged out; when logged
                // in the tap does nothing.
                if (userSessionManager != null && !userSessionManager.isLoggedIn()) {
                    startWeChatLogin();
                }
            }
            @Override
            public void onProfileRequested() {
                showProfileDialog();
            }

            @Override
            public void onReminderChanged(boolean enabled) {
                updateReminder(enabled);
            }

            @Override
            public void onItemSelected(int position) {
                handleItem(position);
            }

        });
    }

    @Override public void onResume(){
        super.onResume();
        // If notification permission was revoked in system settings while the saved flag is on,
        // the flag is turned off and the scheduled reminder cancelled, so refresh shows the switch
        // off. Below Android 13 there is no runtime permission to check.
        if (repository != null && repository.isReminderEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            repository.setReminderEnabled(false);
            ReminderScheduler.cancel(requireContext());
        }
        if(binding!=null) refresh();
    }

    private void refresh(){
        String storedName = repository.getUserName();
        // The session nickname wins only when logged in and not blank; a nickname of "  " trims to
        // empty, so the stored repository name is shown instead.
        String displayName = userSessionManager != null
                && userSessionManager.isLoggedIn()
                && !userSessionManager.getNickname().trim().isEmpty()
                ? userSessionManager.getNickname() : storedName;
        binding.settingsDashboard.setSettings(
                displayName,
                repository.getDailyGoal(),
                repository.isReminderEnabled()
        );
        refreshAvatar();
    }

    private void refreshAvatar(){
        // Clearing the previous request stops an earlier, slower load from replacing the avatar
        // after a refresh.
        if (avatarTarget != null) {
            Glide.with(this).clear(avatarTarget);
            avatarTarget = null;
        }
        // The shown avatar is cleared first, so a logged-out user or an empty URL leaves no old
        // picture behind.
        binding.settingsDashboard.setAvatarBitmap(null);

        if (userSessionManager == null || !userSessionManager.isLoggedIn()) {
            return;
        }

        String avatarUrl = userSessionManager.getAvatarUrl();
        if (avatarUrl.isEmpty()) {
            return;
        }

        avatarTarget = new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // Guards against a load that finishes after onDestroyView has nulled the binding.
                if (binding != null) {
                    binding.settingsDashboard.setAvatarBitmap(resource);
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                if (binding != null) {
                    binding.settingsDashboard.setAvatarBitmap(null);
                }
            }
        };

        Glide.with(this)
                .asBitmap()
                .load(avatarUrl)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .into(avatarTarget);
    }

    private void startWeChatLogin() {
        if (weChatApi == null) {
            Toast.makeText(requireContext(), "微信登录初始化失败", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!weChatApi.isWXAppInstalled()) {
            Toast.makeText(requireContext(), "请先安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        // Asks WeChat for authorization with the user-info scope; the reply is not handled in this
        // class.
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        // Adding the current time in milliseconds gives each request a distinct state value.
        request.state = "wechat_login_" + System.currentTimeMillis();
        // sendReq returns false when the request could not be handed to WeChat, and the user is
        // told so.
        if (!weChatApi.sendReq(request)) {
            Toast.makeText(requireContext(), "微信登录请求发送失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void showProfileDialog(){
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_profile, null, false);
        EditText nameInput = dialogView.findViewById(R.id.input_user_name);
        EditText goalInput = dialogView.findViewById(R.id.input_daily_goal);
        nameInput.setText(repository.getUserName());
        goalInput.setText(String.valueOf(repository.getDailyGoal()));

        // Both buttons get null listeners here and the positive one is replaced in the show
        // listener, so a tap with bad input shows an error instead of closing the dialog.
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle("个人信息")
                .setView(dialogView)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();

        // getButton only returns the button once the dialog is shown, which is why the listener is
        // attached on show.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = nameInput.getText().toString().trim();
            int goal;
            try {
                // The goal is parsed before the name is checked, so when both are invalid only the
                // goal error appears.
                goal = Integer.parseInt(goalInput.getText().toString().trim());
            } catch (NumberFormatException e) {
                goalInput.setError("请输入有效目标");
                return;
            }

            if (name.isEmpty()) {
                nameInput.setError("请输入昵称");
                return;
            }
            // The range is inclusive: 500 and 10000 pass, 499 and 10001 are rejected.
            if (goal < 500 || goal > 10000) {
                goalInput.setError("请输入 500–10000 毫升");
                return;
            }

            repository.setUserName(name);
            repository.setDailyGoal(goal);
            // Calling refresh redraws the dashboard so the new name and goal show at once.
            refresh();
            dialog.dismiss();
        }));
        ImmersiveModeUtil.showDialog(dialog,requireActivity(),false);
    }

    /**
     * Turning the switch off takes effect at once; turning it on first needs the user's consent.
     */
    private void updateReminder(boolean enabled){
        if(!enabled){
            repository.setReminderEnabled(false);
            ReminderScheduler.cancel(requireContext());
            return;
        }

        // The switch is put back off while consent is pending, so it only shows on after the user
        // accepts and permission is held.
        binding.settingsDashboard.setReminderEnabled(false);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.reminder_consent_title)
                .setMessage(R.string.reminder_consent_message)
                .setNegativeButton(R.string.reminder_consent_decline, (dialog, which) -> {
                    repository.setReminderEnabled(false);
                    ReminderScheduler.cancel(requireContext());
                    if (binding != null) binding.settingsDashboard.setReminderEnabled(false);
                })
                .setPositiveButton(R.string.reminder_consent_accept, (dialog, which) ->
                        enableReminderAfterDisclosure())
                .setCancelable(false)
                .show();
    }

    private void enableReminderAfterDisclosure() {
        // Accepting can happen after the view is gone; the step is then dropped.
        if (binding == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The switch stays off until the permission callback reports the answer.
            binding.settingsDashboard.setReminderEnabled(false);
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            // Reached below Android 13 or when permission is already held, so the reminder is
            // saved and scheduled directly.
            repository.setReminderEnabled(true);
            binding.settingsDashboard.setReminderEnabled(true);
            ReminderScheduler.schedule(requireContext());
        }
    }
    /**
     * Positions 0 to 10 match the dashboard's item order; any other position is ignored.
     */
    private void handleItem(int p){
        switch(p){
            case 0:showAchievements();break;
            case 1:showTodaySummary();break;
            case 2:showCupDialog();break;
            case 3:showInfo("咖啡因追踪","当前饮水记录不包含咖啡因数据，可在后续接入饮品成分后启用统计。");break;
            case 4:showInfo("酒精追踪","当前饮水记录不包含酒精数据，饮酒后请勿将其计入补水量。");break;
            case 5:showInfo("卡路里追踪","纯水按 0 千卡统计；其他饮品需要饮品成分数据后才能计算。");break;
            // The message is picked from the saved flag at the moment of the tap.
            case 6:showInfo("提醒详情",repository.isReminderEnabled()?"饮水提醒已开启，每隔约 2 小时发送一次系统通知。":"饮水提醒未开启，可点击“提醒”一栏开启。");break;
            case 7:showSevenDaySummary();break;
            case 8:showInfo("关于我们","超爱喝水 1.0\n帮助你记录每天的饮水习惯。所有记录仅保存在本机。");break;
            case 9:showContactUsDialog();break;
            case 10:showPrivacyPolicyDialog();break;
        }
    }

    private void showContactUsDialog(){
        View dv=getLayoutInflater().inflate(R.layout.dialog_contact_us,null,false);
        AlertDialog d=new MaterialAlertDialogBuilder(requireContext()).setView(dv).create();
        // Each contact row copies its value to the clipboard and confirms with a toast.
        dv.findViewById(R.id.tv_contact_qq).setOnClickListener(v->copyToClipboard("客服QQ","123456789","客服QQ已复制"));
        dv.findViewById(R.id.tv_contact_wechat).setOnClickListener(v->copyToClipboard("客服微信","example_service_id","客服微信已复制"));
        dv.findViewById(R.id.btn_contact_close).setOnClickListener(v->d.dismiss());
        ImmersiveModeUtil.showDialog(d,requireActivity(),false);
    }

    private void copyToClipboard(String label,String text,String message){
        ClipboardManager cm=(ClipboardManager)requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is only a description of the clip; the text is the value that gets pasted.
        cm.setPrimaryClip(ClipData.newPlainText(label,text));
        Toast.makeText(requireContext(),message,Toast.LENGTH_SHORT).show();
    }
    private void showPrivacyPolicyDialog(){
        View dv=getLayoutInflater().inflate(R.layout.dialog_privacy_policy,null,false);
        FrameLayout containerWebContent = dv.findViewById(R.id.privacy_content_container);

        // A new loader is made for each dialog and destroyed when that dialog is dismissed.
        PrivacyPolicyLoader policyLoader = new PrivacyPolicyLoader();

        // 使用隐私政策加载器加载内容
        policyLoader.load(requireContext(), containerWebContent);

        Button btnClose=dv.findViewById(R.id.btn_agree);
        // The policy layout is reused in read-only form: the decline button is hidden and the
        // accept button becomes a close button.
        dv.findViewById(R.id.btn_disagree).setVisibility(View.GONE);
        btnClose.setText("关闭");

        // With cancel disabled, the close button is the only way out, and it leads to the dismiss
        // listener that destroys the loader.
        AlertDialog d=new MaterialAlertDialogBuilder(requireContext())
                .setView(dv)
                .setCancelable(false)
                .create();
        btnClose.setOnClickListener(v->d.dismiss());

        d.setOnDismissListener(dialog -> {
            policyLoader.destroy();
        });

        ImmersiveModeUtil.showDialog(d,requireActivity(),false);
    }
    private void showCupDialog(){
        View dv=getLayoutInflater().inflate(R.layout.dialog_create_cup,null,false);
        EditText nameInput=dv.findViewById(R.id.input_cup_name),amountInput=dv.findViewById(R.id.input_cup_amount);
        WaterRepository.CustomCup cup=repository.getCustomCup();
        // When a cup is already saved its values fill the fields and the title changes to editing.
        if(cup!=null){nameInput.setText(cup.name);amountInput.setText(String.valueOf(cup.amountMl));}
        AlertDialog d=new MaterialAlertDialogBuilder(requireContext())
                .setTitle(cup==null?"创建水杯":"编辑水杯")
                .setView(dv)
                .setNegativeButton("取消",null)
                .setPositiveButton("保存",null)
                .create();
        d.setOnShowListener(x->d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{
            int amount;
            try{amount=Integer.parseInt(amountInput.getText().toString().trim());}catch(NumberFormatException e){amountInput.setError("请输入有效容量");return;}
            if(nameInput.getText().toString().trim().isEmpty()){nameInput.setError("请输入名称");return;}
            // Amounts from 10 to 5000 inclusive are accepted, and the positive button keeps the
            // dialog open until the input is valid.
            if(amount<10||amount>5000){amountInput.setError("请输入 10–5000 毫升");return;}
            repository.saveCustomCup(nameInput.getText().toString(),amount);
            d.dismiss();
        }));
        ImmersiveModeUtil.showDialog(d,requireActivity(),false);
    }

    private void showAchievements(){
        int met=0,streak=0;
        // Looks at today and the 29 days before it. met counts days whose total reaches the
        // current goal; streak grows only while i equals streak, so it counts unbroken days from
        // today backward. Example: today met, yesterday met, two days ago missed, three days ago
        // met gives met 3 and streak 2. If today is not met, streak is 0.
        for(int i=0;i<30;i++){
            // A fresh calendar each pass is needed because add changes the instance it is called
            // on.
            Calendar c=Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH,-i);
            // The current daily goal is applied to every past day, not the goal in force on that
            // day.
            if(repository.getTotal(c)>=repository.getDailyGoal()){
                met++;
                if(i==streak)streak++;
            }
        }
        showInfo("成就奖章","近 30 天达标 "+met+" 天\n当前连续达标 "+streak+" 天");
    }

    private void showTodaySummary(){
        Calendar c=Calendar.getInstance();
        showInfo("今日饮品","饮水 "+repository.getTotal(c)+" 毫升\n共记录 "+repository.getDrinkCount(c)+" 次");
    }

    private void showSevenDaySummary(){
        int total=0,count=0;
        // Sums today and the six days before it.
        for(int i=0;i<7;i++){
            Calendar c=Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH,-i);
            total+=repository.getTotal(c);
            count+=repository.getDrinkCount(c);
        }
        // The average always divides by 7 with integer division, counting days with no records:
        // 10000 ml over the week shows 1428.
        showInfo("近 7 天记录","总饮水量 "+total+" 毫升\n记录 "+count+" 次\n日均 "+(total/7)+" 毫升");
    }

    /**
     * Every info item uses this single-button dialog, shown through ImmersiveModeUtil like the
     * other dialogs.
     */
    private void showInfo(String title,String message){
        ImmersiveModeUtil.showDialog(new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("知道了",null)
                .create(),requireActivity(),false);
    }

    @Override public void onDestroyView(){
        super.onDestroyView();
        // Cancels any pending avatar load so it does not outlive the view.
        if (avatarTarget != null) {
            Glide.with(this).clear(avatarTarget);
            avatarTarget = null;
        }
        // A null binding tells the late callbacks above (permission result, Glide target, reminder
        // dialogs) to skip their view updates.
        binding=null;
    }
}
