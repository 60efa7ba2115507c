/*
 * Shows a menu dialog for one cloud package: a header with name, use time and description, an open
 * button, a back button and a list of actions, all routed to the CloudPackageP presenter. The
 * constructor only stores its inputs and inflates the layout. showCloudpkgMenu then shows the
 * window, installs and sizes the view, and binds the content. Binding picks curPkgType once: 0 for
 * a test package, 1 for a VOI package, 2 for a VDI package. Both the open button and list clicks
 * dispatch on that choice, so the package inputs must be settled before the menu is shown.
 */
package com.lornelia.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lornelia.adapter.CloudPkgProduceMenuAdapter;
import com.lornelia.cloudtv.CloudPackageActivity;
import com.lornelia.cloudtv.R;
import com.lornelia.cloudtv.presenter.CloudPackageP;
import com.lornelia.entities.CloudPackage;
import com.lornelia.entities.VDIPackage;
import com.lornelia.entities.VOIPackage;
import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;

/**
 * Listens to its own list; each row position means a different action for each package type.
 */
public class CloudPkgMenuDlg extends AlertDialog implements AdapterView.OnItemClickListener {
    private View mDialogView;
    private Context mContext;

    public TextView tvPkgName;
    private TextView tvUseTime;
    private TextView tvPkgDes;
    private Button btnOpen;
    private Button btnBack;
    private ListView lvMenu;

    private CloudPackage mCloudPkg;
    private CloudPkgProduceMenuAdapter mAdapter;

    private VOIPackage mVoiPkg;
    private VDIPackage mVdiPkg;

    public Dialog dialogRestarting;

    private boolean bTestPkg;//是否是测试套餐

    /**
     * Set in setDialogContent: 0 test, 1 VOI, 2 VDI. If no branch there runs, it keeps its default
     * 0, but then no adapter is set and the list has no rows to click.
     */
    private int curPkgType;

    private CloudPackageP mCloudPackageP;

    public CloudPkgMenuDlg(Context context, CloudPackageP mCloudPackageP, CloudPackage pkg, boolean bTest) {
        super(context, R.style.loading_dialog);
        this.mContext = context;
        mCloudPkg = pkg;
        bTestPkg = bTest;
        this.mCloudPackageP = mCloudPackageP;
        init();
    }

    private void init() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Inflated once with no parent and attached to the window only in setDialogView, so views
        // inside it are looked up through this reference rather than through the dialog.
        mDialogView = LayoutInflater.from(mContext).inflate(R.layout.dlg_cloudpkg_menu, null);
    }

    public void showCloudpkgMenu() {
        // show() runs first so AlertDialog has built its own content, and setting the window
        // content afterwards replaces it. Each call rebinds views, adapter and listeners.
        show();
        setDialogView(mDialogView);
        setDialogContent();
    }

    private void setDialogContent() {
        tvPkgName = (TextView) mDialogView.findViewById(R.id.dlg_cloudpkg_menu_id_pkgname);
        tvUseTime = (TextView) mDialogView.findViewById(R.id.dlg_cloudpkg_menu_id_usetime);
        tvPkgDes = (TextView) mDialogView.findViewById(R.id.dlg_cloudpkg_menu_id_des);
        btnOpen = (Button) mDialogView.findViewById(R.id.dlg_cloudpkg_menu_id_open);
        btnBack = (Button) mDialogView.findViewById(R.id.dlg_cloudpkg_menu_id_back);
        lvMenu = (ListView) mDialogView.findViewById(R.id.dlg_cloudpkg_menu_id_menu);
        lvMenu.setOnItemClickListener(this);

        // With no package both stay null, and only the test flag can select a branch below.
        if (mCloudPkg != null) {
            mVoiPkg = mCloudPkg.getVoiPackage();
            mVdiPkg = mCloudPkg.getVdiPackage();
        }

        // The order sets priority: the test flag wins over a VOI package, and a VOI package wins
        // over a VDI one if both are present.
        if (bTestPkg) {
            tvPkgName.setText(SaveInfo.getStringValue("test_package_name", mContext));
            tvUseTime.setText("");
            tvPkgDes.setText(mContext.getString(R.string.cloudpkg_screen_testpkg_default_des));
            curPkgType = 0;
            mAdapter = new CloudPkgProduceMenuAdapter(mContext, curPkgType);
        } else if (mVoiPkg != null) {
            tvPkgName.setText(mVoiPkg.getStrVipVersionName());
            tvUseTime.setText(String.format(mContext.getString(R.string.cloudpkg_screen_use_time), mVoiPkg.getStrUseTime()));
            tvPkgDes.setText(mVoiPkg.getStrConfig());
            curPkgType = 1;
            mAdapter = new CloudPkgProduceMenuAdapter(mContext, curPkgType);
        } else if (mVdiPkg != null) {
            tvPkgName.setText(mVdiPkg.getStrVipVersionName());
            tvUseTime.setText(String.format(mContext.getString(R.string.cloudpkg_screen_use_time), mVdiPkg.getStrUseTime()));
            tvPkgDes.setText(mVdiPkg.getStrConfig());
            curPkgType = 2;
            mAdapter = new CloudPkgProduceMenuAdapter(mContext, curPkgType);
        }
        lvMenu.setAdapter(mAdapter);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same priority as the header, so the open action matches the package
                // that is displayed.
                if (bTestPkg) {
                    mCloudPackageP.loginTest();
                } else if (mVoiPkg != null) {
                    mCloudPackageP.loginVoiPackage(mVoiPkg);
                } else if (mVdiPkg != null) {
                    // Only the VDI path sets the action string and shows a connecting progress
                    // dialog, kept in the presenter's dialogVdiLogin field; the test and VOI paths
                    // call the presenter directly.
                    CloudPackageActivity.strVdiAction = "vdiLogin";
                    mCloudPackageP.dialogVdiLogin = DLUtils.getProgressDialog(mContext, mContext.getString(R.string.cloudpkg_screen_connecting));
                    mCloudPackageP.dialogVdiLogin.show();
                    mCloudPackageP.loginVdiPackage(mVdiPkg);
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only closes the dialog; no presenter call is made.
                dismiss();
            }
        });

    }

    private void setDialogView(View v) {
        // Must run after show(). The window gets a fixed pixel width and height from dimension
        // resources and is centered.
        getWindow().setContentView(v);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        int width = mContext.getResources().getDimensionPixelSize(R.dimen.cloud_package_menu_dlg_width);
        int height = mContext.getResources().getDimensionPixelSize(R.dimen.cloud_package_menu_dlg_height);
        lp.width = width;
        lp.height = height;
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setAttributes(lp);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every row is gated on connectivity: when offline, an error dialog is shown and no action
        // runs.
        if (!NetWorkInfo.isNetworkConnected(mContext)) {
            DLUtils.showDialog(mContext, mContext.getString(R.string.dlg_error_bad_network));
        } else {
            Log.d("BY", "onItemClick-->curPkgType = " + curPkgType);
            // The row position is read against curPkgType. For example, position 2 opens the
            // redeem-code dialog for a test package, starts buy or renew for VOI, and calls
            // showSystemResetHaohua for VDI.
            switch (position) {
                case 0:
                    if (curPkgType == 0) {
                        mCloudPackageP.gotoChangeTime();
                    } else if (curPkgType == 1) {
                        mCloudPackageP.showRename(mCloudPkg);
                    } else if (curPkgType == 2) {
                        mCloudPackageP.showRename(mCloudPkg);
                    }
                    break;
                case 1:
                    if (curPkgType == 0) {
                        // The test account info request, with argument 2, runs only when the saved
                        // flag is "1" and a server is saved; otherwise a toast reports that there
                        // is no package.
                        if (SaveInfo.getStringValue("testAccountHave", mContext).equals("1")
                                && !SaveInfo.getStringValue("testAccountServer", mContext).equals("")) {
                            mCloudPackageP.getTestAccountInfo(2);
                        } else {
                            DLUtils.showToast(mContext, mContext.getString(R.string.cloudpkg_screen_testPkg_no_package));
                        }
                    } else if (curPkgType == 1) {
                        // The reset runs only if the presenter reports the VOI state as not past
                        // its deadline; otherwise the click does nothing.
                        if (!mCloudPackageP.isVoiDeadline(mVoiPkg.getStrState())) {
                            if (Constants.bLoginTemporary) {//使用保存的临时登录信息重置
                                mCloudPackageP.systemResetFirst(
                                        SaveInfo.getStringValue("temporaryServer", mContext),
                                        SaveInfo.getStringValue("temporaryName", mContext),
                                        SaveInfo.getStringValue("temporaryWebport", mContext));
                            } else {
                                // Without a temporary login, the server address, user name and web
                                // port come from the VOI package.
                                mCloudPackageP.systemResetFirst(mVoiPkg.getStrSerIP(), mVoiPkg.getStrUseName(), mVoiPkg.getStrWebPort());
                            }
                        }
                    } else if (curPkgType == 2) {
                        // The action string is set before the state request, and the progress
                        // dialog is kept on the presenter, where CloudPackageActivity dismisses it.
                        CloudPackageActivity.strVdiAction = "vdiRestart";
                        mCloudPackageP.dialogRestarting = DLUtils.getProgressDialog(mContext, mContext.getString(R.string.cloudpkg_menu_restarting));
                        mCloudPackageP.dialogRestarting.show();
                        mCloudPackageP.getVdiState(mVdiPkg);
                    }
                    break;
                case 2:
                    if (curPkgType == 0) {
                        mCloudPackageP.showRedeemCode();
                    } else if (curPkgType == 1) {
                        // A deleted package has its product code cleared on the object this dialog
                        // holds, so buyOrRenewal receives an empty code.
                        if (mVoiPkg.getStrDeleted().equals("1")) {
                            mVoiPkg.setStrProductCode("");
                        }
                        Log.d("BY", "VIP cid = " + mVoiPkg.getStrCid());
                        // VOI purchases use the "vipset" type with product code and cid; the VDI
                        // row below uses "subset" with the indies id and no cid.
                        DLUtils.buyOrRenewal("vipset", mVoiPkg.getStrProductCode(), mVoiPkg.getStrCid(), mContext);
                    } else if (curPkgType == 2) {
                        mCloudPackageP.showSystemResetHaohua(mVdiPkg.getStrIndiesId());
                    }
                    break;
                case 3:
                    // Position 3 opens details for VOI and starts buy or renew for VDI; for a test
                    // package it does nothing.
                    if (curPkgType == 1) {
                        new PackageDetailsDialog(mContext).show(mCloudPkg);
                    } else if (curPkgType == 2) {
                        Log.d("BY", "YunComputerActivity-->VDI-->ProductCode = " + mVdiPkg.getStrIndiesId());
                        DLUtils.buyOrRenewal("subset", mVdiPkg.getStrIndiesId(), null, mContext);
                    }
                    break;
                case 4:
                    // Only VDI has a fifth row action, which shows package details; other types
                    // ignore it.
                    if (curPkgType == 2) {
                        new PackageDetailsDialog(mContext).show(mCloudPkg);
                    }
                    break;
            }
        }
    }
}
