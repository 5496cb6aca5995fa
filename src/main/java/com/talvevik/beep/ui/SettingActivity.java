package com.talvevik.beep.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pixplicity.easyprefs.library.Prefs;
import com.talvevik.beep.API;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.PrefKeys;
import com.talvevik.beep.R;
import com.talvevik.beep.model.EnterpriseResp;
import com.talvevik.beep.model.Item;
import com.talvevik.beep.model.TeamInfoResp;
import com.talvevik.beep.util.Util;
import com.talvevik.beep.util.uploader.ImageUploader;
import com.talvevik.beep.util.uploader.S3ImageUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * One row per setting of the user, the current team and this device. Team info arrives through the
 * GlobalData handler; every edit that succeeds reloads it.
 */
public class SettingActivity extends AppCompatActivity {

    private TextView userName;
    private SimpleDraweeView profileImg;
    private TextView teamName;
    private TextView timeZone;
    private TextView expInput;
    private TextView enterprise;
    private ImageUploader uploader;
    private String[] expInputNames;

    private GlobalData.TeamInfoHandler handler = new GlobalData.TeamInfoHandler() {
        @Override
        public void onSTART() {
            Util.setBackButtonActionBar(SettingActivity.this, getSupportActionBar(), getString(R.string.loading));
        }

        @Override
        public void onEND() {
            Util.setBackButtonActionBar(SettingActivity.this, getSupportActionBar(), getString(R.string.setting_toolbar_title));
        }

        @Override
        public void onOK(TeamInfoResp teamInfo, HashMap<Integer, List<Item>> items) {
            userName.setText(teamInfo.user.name);
            Util.setClickableImage(SettingActivity.this, profileImg, 40, teamInfo.user.profile_img);
            teamName.setText(teamInfo.team.name);
            timeZone.setText(GlobalData.getTimeZoneDisplayName());
            enterprise.setText(teamInfo.enterprise != null ? teamInfo.enterprise.name : "");
        }

        @Override
        public void onFAIL(String desc, String code) {
            Toast.makeText(SettingActivity.this, desc, Toast.LENGTH_SHORT).show();
            GlobalData.handleErrorCode(SettingActivity.this, code);
        }
    };

    /**
     * Sets the row's title and click, and returns the view that shows its value.
     */
    private TextView row(int rowId, int titleId, View.OnClickListener listener) {
        View row = findViewById(rowId);
        ((TextView) row.findViewById(R.id.title)).setText(titleId);
        row.setOnClickListener(listener);
        return row.findViewById(R.id.value);
    }

    private View.OnClickListener opens(final Class<?> cls) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, cls));
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        Util.setBackButtonActionBar(this, getSupportActionBar(), getString(R.string.setting_toolbar_title));

        int[][] sections = {{R.id.section_account, R.string.setting_section_account},
                {R.id.section_team, R.string.setting_section_team},
                {R.id.section_app, R.string.setting_section_app}};
        for (int[] section : sections) {
            ((TextView) findViewById(section[0]).findViewById(R.id.title)).setText(section[1]);
        }
        findViewById(R.id.section_account).findViewById(R.id.upper_margin).setVisibility(View.GONE);

        userName = row(R.id.user_name_row, R.string.setting_user_name, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputText(R.string.setting_user_name, userName.getText().toString(), new Util.OnTextEditHandler() {
                    @Override
                    public void onOK(DialogInterface dialog, String text) {
                        send(API.service.editUser(text));
                    }
                });
            }
        });
        teamName = row(R.id.team_name_row, R.string.setting_team_name, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputText(R.string.setting_team_name, teamName.getText().toString(), new Util.OnTextEditHandler() {
                    @Override
                    public void onOK(DialogInterface dialog, String text) {
                        send(API.service.editTeamName(GlobalData.teamId, text));
                    }
                });
            }
        });

        uploader = new S3ImageUploader(this, new ImageUploader.ImageUploadHandler() {
            @Override
            public void uploadOK(String imgUrl) {
                send(API.service.editUserProfileImage(imgUrl));
            }

            @Override
            public void uploadFAIL(String reason) {
            }

            @Override
            public void beforeUpload(String msg) {
            }
        });
        uploader.restoreSavedInstanceState(savedInstanceState);
        profileImg = findViewById(R.id.profile_img);
        findViewById(R.id.profile_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploader.openPopup();
            }
        });

        timeZone = row(R.id.timezone_row, R.string.setting_timezone, opens(TimeZoneActivity.class));
        row(R.id.push_row, R.string.setting_push, opens(AlarmActivity.class));
        row(R.id.members_row, R.string.setting_members, opens(MemberListActivity.class));
        row(R.id.deleted_row, R.string.setting_deleted, opens(DeletedActivity.class));

        // Indexed by the GlobalData.EXP_INPUT_* values.
        expInputNames = new String[]{getString(R.string.setting_exp_input_text),
                getString(R.string.setting_exp_input_calendar), getString(R.string.setting_exp_input_spinner)};
        expInput = row(R.id.exp_input_row, R.string.setting_exp_input, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(SettingActivity.this)
                        .title(R.string.setting_exp_input)
                        .items(expInputNames)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                GlobalData.saveExpInputMethod(which);
                                expInput.setText(expInputNames[which]);
                            }
                        })
                        .show();
            }
        });
        expInput.setText(expInputNames[GlobalData.getExpInputMethod()]);

        View soundRow = findViewById(R.id.sound_row);
        ((TextView) soundRow.findViewById(R.id.title)).setText(R.string.setting_sound);
        SwitchCompat sound = soundRow.findViewById(R.id.switch_button);
        sound.setChecked(Prefs.getBoolean(PrefKeys.SOUND_BOOL, true));
        sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.putBoolean(PrefKeys.SOUND_BOOL, isChecked);
            }
        });

        row(R.id.excel_row, R.string.setting_excel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadExcel();
            }
        });
        enterprise = row(R.id.enterprise_row, R.string.setting_enterprise, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseEnterprise();
            }
        });
        row(R.id.logout_row, R.string.setting_logout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalData.newLogin(SettingActivity.this);
            }
        });
        row(R.id.delete_account_row, R.string.setting_delete_account, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteAccount();
            }
        });

        GlobalData.ensureLoad();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlobalData.registerHandler(handler);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalData.unregisterHandler(handler);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        uploader.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        uploader.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uploader.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The text is trimmed; an empty one sends nothing and leaves the dialog open.
     */
    private void inputText(int titleId, String prefill, final Util.OnTextEditHandler handler) {
        new MaterialDialog.Builder(this)
                .title(titleId)
                .input("", prefill, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String text = input.toString().trim();
                        if (text.isEmpty()) return;
                        dialog.dismiss();
                        handler.onOK(dialog, text);
                    }
                })
                .positiveText(R.string.save)
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows a loading dialog until the answer arrives, and the server's message on failure.
     */
    private abstract class Request<T> extends API.APICallback<T> {
        private final Dialog dialog = Util.createLoadingDialog(SettingActivity.this);

        Request() {
            dialog.show();
        }

        @Override
        public void onFAIL(String err, String code) {
            Toast.makeText(SettingActivity.this, err, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFINISH() {
            Util.dismissDialog(SettingActivity.this, dialog);
        }
    }

    /**
     * Sends an edit; success reloads team info.
     */
    private void send(Call<Object> call) {
        call.enqueue(new Request<Object>() {
            @Override
            public void onOK(Object body) {
                GlobalData.load();
            }
        });
    }

    /**
     * Saves the team's items as items.xlsx in the app's files and offers it to other apps through
     * the FileProvider.
     */
    private void downloadExcel() {
        API.service.downloadExcel(GlobalData.teamId).enqueue(new Request<ResponseBody>() {
            @Override
            public void onOK(ResponseBody body) {
                File file = new File(getFilesDir(), "items.xlsx");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(body.bytes());
                } catch (IOException e) {
                    Toast.makeText(SettingActivity.this, getString(R.string.setting_excel_failure), Toast.LENGTH_LONG).show();
                    return;
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                share.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(SettingActivity.this, "com.talvevik.beep.fileprovider", file));
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, getString(R.string.setting_excel)));
            }
        });
    }

    /**
     * Lists the enterprises, then asks for the chosen one's join code.
     */
    private void chooseEnterprise() {
        API.service.listEnterprise().enqueue(new Request<EnterpriseResp>() {
            @Override
            public void onOK(final EnterpriseResp resp) {
                String[] names = new String[resp.items.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = resp.items.get(i).name;
                }
                new MaterialDialog.Builder(SettingActivity.this)
                        .title(R.string.setting_enterprise)
                        .items(names)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog d, View view, int which, CharSequence text) {
                                final EnterpriseResp.Enterprise e = resp.items.get(which);
                                inputText(R.string.setting_enterprise_code, "", new Util.OnTextEditHandler() {
                                    @Override
                                    public void onOK(DialogInterface dialog, String code) {
                                        send(API.service.joinEnterprise(GlobalData.teamId, e.id, code));
                                    }
                                });
                            }
                        })
                        .show();
            }
        });
    }

    private void confirmDeleteAccount() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.setting_delete_account_confirm))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        API.service.deleteUser().enqueue(new Request<Object>() {
                            @Override
                            public void onOK(Object body) {
                                GlobalData.newLogin(SettingActivity.this);
                            }
                        });
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }
}
