/*
 * Manages achievements, leaderboards, game recommendations and gift content for the current
 * application. Request methods ask the CommonApiController taken from the session mediator to make
 * a call, most of them keyed by the RaveApplicationID setting, and return at once. Responses reach
 * MyResponseProcessor, which stores achievements and leaderboards through greenDAO, passes
 * recommendations to the common cache, and publishes each payload under the same fixed operation
 * id. Read methods query the local database directly, as entity lists or Cursors, so they return
 * whatever earlier responses stored.
 */
package co.midalor.sdk.internal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.cache.RaveCommonCache;
import co.midalor.sdk.internal.dao.Achievement;
import co.midalor.sdk.internal.dao.AchievementDao;
import co.midalor.sdk.internal.dao.Application;
import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.dao.LeaderboardDao;
import co.midalor.sdk.internal.net.action.v2.CommonApiController;
import co.midalor.sdk.internal.net.action.v2.ICommonApiResponseProcessor;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetAchievementsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.DeleteGiftContentResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.GetGameRecommendationsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.GetGiftContentResponseEntity;
import co.midalor.util.logger.RaveLog;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.List;

public class RaveCommonManager extends RaveBaseManager<ICommonApiResponseProcessor, CommonApiController> {
	
	private static final String TAG = RaveCommonManager.class.getSimpleName();

	/**
	 * Every result the processor publishes uses this one id, so listeners cannot tell operations
	 * apart by id.
	 */
	private static final int DEF_OP_ID = -1;
	
	private RaveCommonCache cache;

	public RaveCommonCache getCache() {
		return cache;
	}

	
	public RaveCommonManager(RaveSessionMediator aSessionMediator) {
		super(aSessionMediator);
		// The cache shares the session mediator handed to the base manager.
		cache = new RaveCommonCache(aSessionMediator);
	}

	private AchievementDao getAchievementDao() {
		return mMediator.getDaoSession().getAchievementDao();
	}
	
	private LeaderboardDao getLeaderboardDao() {
		return mMediator.getDaoSession().getLeaderboardDao();
	}
	
	public List<Achievement> getAchiewementsList(boolean aUnlocked) {
		// Filters on the Unlocked column: true returns unlocked achievements and false returns
		// locked ones.
		List<Achievement> result = getAchievementDao().queryBuilder()
				.where(AchievementDao.Properties.Unlocked.eq(aUnlocked)).build().list();
		return result;
	}
	
	public Achievement getAchievementByKey(String aAchKey) {
		List<Achievement> list = getAchievementDao().queryBuilder()
				.where(AchievementDao.Properties.Key.eq(aAchKey)).list();
		// Returns the first row whose key matches, or null when none does.
		if (list != null && list.size() >= 1) {
			return list.get(0);
		}
		return null;
	}
	
	public List<Leaderboard> getLeaderboardsList() {
		return getLeaderboardDao().loadAll();
	}
	
	public Cursor getLeaderboardsCursor() {
		SQLiteDatabase db = getLeaderboardDao().getDatabase();

		// Uses the table name as a literal, so it must match the table greenDAO created; no
		// columns, filter or order are given, and the caller must close the Cursor.
		String tableName = "LEADERBOARD";
		Cursor result = SQLiteInstrumentation.query(db, tableName,
				null, null, null, null, null, null);

		return result;
	}
	
	public void getAchievements() {
		// Only sends the request; the data arrives later through GetAchievements on the response
		// processor.
		mMediator.getApiController(CommonApiController.class).getAchievements(
		        RaveSettings.get("RaveApplicationID")
		);
	}

	public void getLeaderboards() {
		mMediator.getApiController(CommonApiController.class).getLeaderboards(
                RaveSettings.get("RaveApplicationID")
		);
	}
	
	public void getLeaderboard( String aLBId, String aEventId) {
		mMediator.getApiController(CommonApiController.class).getLeaderboard(
				aLBId, aEventId);
	}
	
	public void getGameRecommendations(int aPageSize, int aPageId) {
		// The controller takes the page id before the page size, the reverse of this method's
		// parameter order.
		mMediator.getApiController(CommonApiController.class).getGameRecommedations(
				RaveSettings.get("RaveApplicationID"), aPageId, aPageSize);
	}
	
	@Override
	public Class<CommonApiController> getApiController() {
		return CommonApiController.class;
	}
	
	public Cursor getGamesRecommendations() {
		// Reads the APPLICATION table from the session database as a raw Cursor that the caller
		// must close.
		SQLiteDatabase db = mMediator.getDaoSession().getDatabase();

		String tableName = "APPLICATION";
		Cursor result = SQLiteInstrumentation.query(db, tableName,
				null, null, null, null, null, null);

		return result;
	}
	
	public List<Application> getGamesRecommendationsList() {
		return mMediator.getDaoSession().getApplicationDao().loadAll();
	}

	@Override
	public ICommonApiResponseProcessor getResponseProcessor() {
		// Each call creates a new inner-class processor, which reaches this manager's DAOs, cache
		// and publish methods.
		return new MyResponseProcessor();
	}
	
	public class MyResponseProcessor implements ICommonApiResponseProcessor {

		@Override
		public void Error(ErrorEntity aEntity) {
			RaveLog.i(TAG, "error:"+aEntity);
			// Passes the error's code and message on, so a response without an error object would
			// fail here.
			publishError(aEntity.getError().getCode(), aEntity.getError().getMessage());
		}

		@Override
		public void GetAchievements(GetAchievementsResponseEntity aEntity) {
			RaveLog.d(TAG, "GetAchievements:"+aEntity);
			
			// insertOrReplaceInTx upserts every returned row in one transaction; rows missing from
			// the response are kept, not deleted.
			getAchievementDao().insertOrReplaceInTx(aEntity.getData());
			
			publishOperationResult(DEF_OP_ID, aEntity.getData());
		}

		@Override
		public void GetLeaderboards(GetLeaderboardsResponseEntity aEntity) {
			RaveLog.d(TAG, "GetLeaderboards:"+aEntity);
			
			getLeaderboardDao().insertOrReplaceInTx(aEntity.getData());
			
			publishOperationResult(DEF_OP_ID, aEntity.getData());
		}
		
		@Override
		public void GetGameRecommendations(GetGameRecommendationsResponseEntity aEntity) {
			RaveLog.d(TAG, "GetGameRecommendations:"+aEntity);
			
			// Recommendations are handed to the cache rather than written through a DAO here, and
			// the same list is then published.
			getCache().saveApps(aEntity.getApplications());
			
			publishOperationResult(DEF_OP_ID, aEntity.getApplications());
		}

        @Override
        public void GetGiftContent(GetGiftContentResponseEntity aEntity) {
            // Gift content results are published as they are, without being stored locally.
            publishOperationResult(DEF_OP_ID, aEntity.getData());
        }

        @Override
        public void DeleteGiftContent(DeleteGiftContentResponseEntity aEntity) {
            publishOperationResult(DEF_OP_ID, aEntity.getData());
        }

	}
	
	public void fetchGiftTypeForExternalId(String aExternalId, String aResponseType) {
        mMediator.getApiController(CommonApiController.class).fetchGiftTypeForExternalId(aExternalId, aResponseType);
    }
	
	public void detachGiftTypeForExternalId(String aExternalId, String aResponseType) {
        mMediator.getApiController(CommonApiController.class).detachGiftTypeForExternalId(aExternalId, aResponseType);
    }
	
}
