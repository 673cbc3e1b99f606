/*
 * Applies a my-sticker display command. valueOf parses the sub-command ("add" or "del"), the pack
 * id and name, and an optional sticker list. execute dispatches to one of four handlers based on
 * the sub-command and on whether any stickers were listed. With no listed stickers the whole pack
 * is added from a download or deleted; otherwise only the listed stickers are inserted into or
 * deleted from that pack. Each handler catches its own exceptions and broadcasts a reload action
 * only when it finishes.
 */
package net.daum.android.air.domain.multisync;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.EnumSet;

import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirMyStickerPack;
import net.daum.android.air.repository.dao.AirMyStickerDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds ("add") or deletes ("del") a my-sticker pack, or single stickers of it when a stickerList is given.
 * 
 */
public class AirMystickerDisplayMultiSync extends AirMultiSync {

    public static final String COMMAND_ADD = "add";
    public static final String COMMAND_DEL = "del";

    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;
    private static final String TAG = AirMystickerDisplayMultiSync.class.getSimpleName();

    /**
     * Raw sub-command taken from the data object's "type" field.
     */
    private String mSubCommandType; // add, del
    private String mPackageId;
    private String mPackageName;
    /**
     * Stays null when the data has no "stickerList" array; otherwise holds only the entries that
     * parsed.
     */
    private ArrayList<StickerInfo> mStickerList;

    private AirMystickerDisplayMultiSync() {

    }

    /**
     * The list is attached to the command before it is filled, and entries that
     * StickerInfo.valueOf cannot read are dropped. If every entry fails, the list is empty and the
     * command is later handled as a whole-pack command.
     */
    public static AirMultiSync valueOf(JSONObject jsonObject) throws JSONException {

        AirMystickerDisplayMultiSync sync = new AirMystickerDisplayMultiSync();

        sync.setCommandType(COMMAND_TYPE_MYS_DISP);

        sync.setSeq(jsonObject.getLong("seq"));

        JSONObject innerJSONObject = new JSONObject(JsonUtil.getString(jsonObject, "data"));
        JSONArray arrStickers = innerJSONObject.optJSONArray("stickerList");

        sync.setSubCommandType(JsonUtil.getString(innerJSONObject, "type"));

        sync.setPackageId(JsonUtil.getString(innerJSONObject, "packageId"));
        // Defaults to an empty string; it is used only as the name of a pack newly built by
        // executeAddCustom.
        sync.setPackageName(JsonUtil.optString(innerJSONObject, "packageName", ""));

        if (arrStickers != null) {
            ArrayList<StickerInfo> stickerList = new ArrayList<AirMystickerDisplayMultiSync.StickerInfo>();
            sync.setStickerList(stickerList);
            for (int i = 0; i < arrStickers.length(); i++) {
                StickerInfo info = StickerInfo.valueOf(arrStickers.getJSONObject(i));
                if (info != null) {
                    stickerList.add(info);
                }
            }
        }

        return sync;
    }

    public String getSubCommandType() {
        return mSubCommandType;
    }

    public void setSubCommandType(String subCommandType) {
        this.mSubCommandType = subCommandType;
    }

    public String getPackageId() {
        return mPackageId;
    }

    public void setPackageId(String packageId) {
        this.mPackageId = packageId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public ArrayList<StickerInfo> getStickerList() {
        return mStickerList;
    }

    public void setStickerList(ArrayList<StickerInfo> stickerList) {
        this.mStickerList = stickerList;
    }

    /**
     * True for both a missing list and an empty one. For example, a stickerList array of two
     * entries that both lack "download" yields an empty list and selects the pack handlers.
     */
    private boolean isPackageSync() {
        return getStickerList() == null || getStickerList().size() == 0;
    }

    /**
     * A sub-command other than "add" or "del" falls through both branches and does nothing. The
     * result is the empty set on every path, so the broadcast in notifyMystickerDataChanged is how
     * these changes reach the screens.
     */
    @Override
    public EnumSet<RefreshType> execute(Context context) {

        if (ValidationUtils.isEmpty(getSubCommandType())
            || ValidationUtils.isEmpty(getPackageId())) {
            return RefreshType.NoRefreshTypeSet;
        }

        if (ValidationUtils.isSame(getSubCommandType(), COMMAND_ADD)) {
            if (isPackageSync()) {
                executeAddPackage(context);
            }
            else {
                executeAddCustom(context);
            }
        }
        else if (ValidationUtils.isSame(getSubCommandType(), COMMAND_DEL)) {
            if (isPackageSync()) {
                executeDelPackage(context);
            }
            else {
                executeDelCustom(context);
            }
        }

        return RefreshType.NoRefreshTypeSet;
    }

    /**
     * Keys with no matching sticker in this pack are skipped. History entries are removed only
     * after the bulk delete returns, and the broadcast is sent only when nothing threw.
     */
    private void executeDelCustom(Context context) {
        try {
            ArrayList<AirMySticker> deleteList = new ArrayList<AirMySticker>(getStickerList().size());

            for (StickerInfo info : getStickerList()) {
                AirMySticker sticker = AirMyStickerDao.getInstance().selectByPackAndImage(mPackageId,
                    info.mStickerKey);
                if (sticker != null) {
                    deleteList.add(sticker);
                }
            }

            AirMyStickerManager.getInstance().deleteMyStickers(deleteList);

            for (AirMySticker sticker : deleteList) {
                AirMyStickerManager.getInstance().removeHistory(sticker);
            }
            notifyMystickerDataChanged(context);
        }
        catch (Exception e) {

        }
    }

    /**
     * The sticker list is read before the pack is deleted, so removeHistory can still be called
     * for each of its stickers afterwards.
     */
    private void executeDelPackage(Context context) {
        try {
            AirMyStickerPack pack = AirMyStickerDao.getInstance().selectMyStickerPackByPackId(
                mPackageId);

            ArrayList<AirMySticker> stickerList = AirMyStickerDao.getInstance()
                .selectMyStickerListByPack(mPackageId);

            AirMyStickerDao.getInstance().deleteMyStickerPack(pack);
            for (AirMySticker sticker : stickerList) {
                AirMyStickerManager.getInstance().removeHistory(sticker);
            }
            notifyMystickerDataChanged(context);
        }
        catch (Exception e) {
        }

    }

    /**
     * The pack is looked up once per listed sticker; when none exists, a new pack with type "C"
     * and count 0 is built. Each sticker adds one to the pack count and is written together with
     * the pack. The pack image is set to the sticker being added, so after the loop it refers to
     * the last one.
     */
    private void executeAddCustom(Context context) {

        SQLiteDatabase transactionDb = null;
        try {
            // All rows written in the loop share this transaction. endTransaction is also reached
            // when an exception is thrown.
            transactionDb = AirMyStickerDao.getInstance().beginTransaction();
            for (StickerInfo info : getStickerList()) {

                AirMyStickerPack pack = AirMyStickerDao.getInstance().selectMyStickerPackByPackId(
                    mPackageId);
                if (pack == null) {
                    pack = new AirMyStickerPack();
                    pack.setPackId(mPackageId);
                    pack.setPackName(getPackageName());
                    pack.setCount(0);
                    pack.setType("C");
                }

                AirMySticker sticker = new AirMySticker();
                // A frameCount absent from the JSON arrives here as 1, which gives type 2 below.
                sticker.setCount(info.mFrameCount);
                sticker.setImage(info.mStickerKey);
                sticker.setDownloadable(info.getDownloadable());
                sticker.setNeedDBInsert(true);
                // multi-frame stickers get type 1, single-frame ones type 2
                sticker.setType(sticker.getCount() > 1 ? 1 : 2);
                sticker.setPack(mPackageId);

                pack.setImage(sticker.getImage());
                pack.setCount(pack.getCount() + 1);
                AirMyStickerDao.getInstance().insertOrReplace(sticker);
                AirMyStickerDao.getInstance().insertOrReplace(pack);
                // The download is started for each sticker right after its row is written, while
                // the transaction is still open.
                sticker.download();
            }
            AirMyStickerDao.getInstance().endTransaction(transactionDb);
            // Cleared so the catch block does not end the transaction a second time if the
            // broadcast below throws.
            transactionDb = null;
            notifyMystickerDataChanged(context);
        }
        catch (Exception e) {
            if (transactionDb != null) {
                AirMyStickerDao.getInstance().endTransaction(transactionDb);
            }
        }

    }

    /**
     * Takes the pack and its stickers from getMystickerDownloadPack, and writes every row before
     * any download starts. If that call returns null, the resulting exception is caught and
     * nothing is broadcast.
     */
    private void executeAddPackage(Context context) {
        try {
            AirMyStickerPack myStickerPack = AirMyStickerManager
                .getMystickerDownloadPack(mPackageId);

            AirMyStickerDao.getInstance().insertOrReplace(myStickerPack);

            for (AirMySticker sticker : myStickerPack.getStickerList()) {
                AirMyStickerDao.getInstance().insertOrReplace(sticker);
            }

            for (AirMySticker sticker : myStickerPack.getStickerList()) {
                sticker.download();
            }
            notifyMystickerDataChanged(context);
        }
        catch (Exception e) {
        }
    }

    /**
     * Receivers of this action reload the my-sticker data; it is sent on whichever context execute
     * was given.
     */
    private void notifyMystickerDataChanged(Context context) {

        Intent intent = new Intent();
        intent.setAction("net.daum.air.RELOAD_MYSTICKER_DATA");
        context.sendBroadcast(intent);

    }

    /**
     * One parsed entry of the stickerList array; mDownload keeps the raw flag string.
     */
    private static class StickerInfo {

        public final String mStickerKey;
        public final String mType;
        public final String mDownload;
        public final int mFrameCount;

        /**
         * "Y" in either letter case gives 1; any other value, including null, gives 0.
         */
        public int getDownloadable() {
            if ("Y".equalsIgnoreCase(mDownload))
                return 1;

            return 0;
        }

        private StickerInfo(String stickerKey, String type, String download, int frameCount) {
            mStickerKey = stickerKey;
            mType = type;
            mDownload = download;
            mFrameCount = frameCount;
        }

        /**
         * Returns null when "stickerKey", "type" or "download" is absent, and the command's
         * valueOf then drops the entry. "frameCount" is optional and defaults to 1.
         */
        public static StickerInfo valueOf(JSONObject jsonObject) {
            StickerInfo result = null;

            try {
                String stickerKey = jsonObject.getString("stickerKey");
                String type = jsonObject.getString("type");
                String download = jsonObject.getString("download");
                int frameCount = jsonObject.optInt("frameCount", 1);
                result = new StickerInfo(stickerKey, type, download, frameCount);
            }
            catch (JSONException e) {
            }

            return result;
        }

    }

}
