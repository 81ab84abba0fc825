/*
 * Builds one set of DAOs per session on the master's database. The constructor takes each DAO's
 * config from the master's map, works on a clone with its own identity scope, builds the DAO from
 * it and registers that DAO for its entity class, so generic session calls can find it. Entity and
 * DAO names differ in three pairs: UserAccount goes with UserInfoDao, DocThumbnail with
 * FileInfoDao, and PatrolOfflinePointItem with PatrolOfflinePointTaskDao.
 */
package com.selroria.mylubancommon.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class MyLubanDaoSession extends AbstractDaoSession {

	/**
	 * Per-session copies of the master's configs; each one holds this session's identity scope.
	 */
	private final DaoConfig userInfoDaoConfig;
	private final DaoConfig companyDaoConfig;
	private final DaoConfig fileInfoDaoConfig;
	private final DaoConfig dbInfoDaoConfig;
	private final DaoConfig recentlyOpenedProjectDaoConfig;
	private final DaoConfig keywordSearchDaoConfig;
	private final DaoConfig projTagDaoConfig;
	private final DaoConfig projDocTagDaoConfig;
	private final DaoConfig projDocDownloadDaoConfig;
	private final DaoConfig modelCfgDaoConfig;
	private final DaoConfig docUploadRecordDaoConfig;
	private final DaoConfig consumptionHistoryDaoConfig;
	private final DaoConfig patrolOfflinePointTaskDaoConfig;
	private final DaoConfig patrolOfflinePointDaoConfig;
	private final DaoConfig moduleDaoConfig;

	/**
	 * Created once in the constructor; each getter returns the same instance every time.
	 */
	private final UserInfoDao userInfoDao;
	private final CompanyDao companyDao;
	private final FileInfoDao fileInfoDao;
	private final DBInfoDao dbInfoDao;
	private final RecentlyOpenedProjectDao recentlyOpenedProjectDao;
	private final KeywordSearchDao keywordSearchDao;
	private final ProjTagDao projTagDao;
	private final ProjDocTagDao projDocTagDao;
	private final ProjDocDownloadDao projDocDownloadDao;
	private final ModelCfgDao modelCfgDao;
	private final DocUploadRecordDao docUploadRecordDao;
	private final ConsumptionHistoryDao consumptionHistoryDao;
	private final PatrolOfflinePointTaskDao patrolOfflinePointTaskDao;
	private final PatrolOfflinePointDao patrolOfflinePointDao;
	private final ModuleDao moduleDao;

	/**
	 * Configs are cloned and initialised before any DAO is built, because each DAO constructor
	 * takes its config.
	 */
	public MyLubanDaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
			daoConfigMap) {
		super(db);

		// Working on a clone keeps this session's identity scope apart from the master's map and
		// from other sessions.
		userInfoDaoConfig = daoConfigMap.get(UserInfoDao.class).clone();
		// With IdentityScopeType.Session, entities loaded through this DAO are cached by key and
		// reused for the session's life; None turns caching off.
		userInfoDaoConfig.initIdentityScope(type);

		companyDaoConfig = daoConfigMap.get(CompanyDao.class).clone();
		companyDaoConfig.initIdentityScope(type);

		fileInfoDaoConfig = daoConfigMap.get(FileInfoDao.class).clone();
		fileInfoDaoConfig.initIdentityScope(type);

		dbInfoDaoConfig = daoConfigMap.get(DBInfoDao.class).clone();
		dbInfoDaoConfig.initIdentityScope(type);

		recentlyOpenedProjectDaoConfig = daoConfigMap.get(RecentlyOpenedProjectDao.class).clone();
		recentlyOpenedProjectDaoConfig.initIdentityScope(type);

		keywordSearchDaoConfig = daoConfigMap.get(KeywordSearchDao.class).clone();
		keywordSearchDaoConfig.initIdentityScope(type);

		projTagDaoConfig = daoConfigMap.get(ProjTagDao.class).clone();
		projTagDaoConfig.initIdentityScope(type);

		projDocTagDaoConfig = daoConfigMap.get(ProjDocTagDao.class).clone();
		projDocTagDaoConfig.initIdentityScope(type);

		projDocDownloadDaoConfig = daoConfigMap.get(ProjDocDownloadDao.class).clone();
		projDocDownloadDaoConfig.initIdentityScope(type);

		modelCfgDaoConfig = daoConfigMap.get(ModelCfgDao.class).clone();
		modelCfgDaoConfig.initIdentityScope(type);

		docUploadRecordDaoConfig = daoConfigMap.get(DocUploadRecordDao.class).clone();
		docUploadRecordDaoConfig.initIdentityScope(type);

		consumptionHistoryDaoConfig = daoConfigMap.get(ConsumptionHistoryDao.class).clone();
		consumptionHistoryDaoConfig.initIdentityScope(type);

		patrolOfflinePointTaskDaoConfig = daoConfigMap.get(PatrolOfflinePointTaskDao.class).clone();
		patrolOfflinePointTaskDaoConfig.initIdentityScope(type);

		patrolOfflinePointDaoConfig = daoConfigMap.get(PatrolOfflinePointDao.class).clone();
		patrolOfflinePointDaoConfig.initIdentityScope(type);

		moduleDaoConfig = daoConfigMap.get(ModuleDao.class).clone();
		moduleDaoConfig.initIdentityScope(type);

		userInfoDao = new UserInfoDao(userInfoDaoConfig, this);
		companyDao = new CompanyDao(companyDaoConfig, this);
		fileInfoDao = new FileInfoDao(fileInfoDaoConfig, this);
		dbInfoDao = new DBInfoDao(dbInfoDaoConfig, this);
		recentlyOpenedProjectDao = new RecentlyOpenedProjectDao(recentlyOpenedProjectDaoConfig, this);
		keywordSearchDao = new KeywordSearchDao(keywordSearchDaoConfig, this);
		projTagDao = new ProjTagDao(projTagDaoConfig, this);
		projDocTagDao = new ProjDocTagDao(projDocTagDaoConfig, this);
		projDocDownloadDao = new ProjDocDownloadDao(projDocDownloadDaoConfig, this);
		modelCfgDao = new ModelCfgDao(modelCfgDaoConfig, this);
		docUploadRecordDao = new DocUploadRecordDao(docUploadRecordDaoConfig, this);
		consumptionHistoryDao = new ConsumptionHistoryDao(consumptionHistoryDaoConfig, this);
		patrolOfflinePointTaskDao = new PatrolOfflinePointTaskDao(patrolOfflinePointTaskDaoConfig, this);
		patrolOfflinePointDao = new PatrolOfflinePointDao(patrolOfflinePointDaoConfig, this);
		moduleDao = new ModuleDao(moduleDaoConfig, this);

		// Maps each entity class to its DAO for the generic methods in AbstractDaoSession; an
		// entity whose class is not registered here cannot be handled through them.
		registerDao(UserAccount.class, userInfoDao);
		registerDao(Company.class, companyDao);
		registerDao(DocThumbnail.class, fileInfoDao);
		registerDao(DBInfo.class, dbInfoDao);
		registerDao(RecentlyOpenedProject.class, recentlyOpenedProjectDao);
		registerDao(KeywordSearch.class, keywordSearchDao);
		registerDao(ProjTag.class, projTagDao);
		registerDao(ProjDocTag.class, projDocTagDao);
		registerDao(ProjDocDownload.class, projDocDownloadDao);
		registerDao(ModelCfg.class, modelCfgDao);
		registerDao(DocUploadRecord.class, docUploadRecordDao);
		registerDao(ConsumptionHistory.class, consumptionHistoryDao);
		// The entity PatrolOfflinePointItem is handled by PatrolOfflinePointTaskDao, not by
		// PatrolOfflinePointDao.
		registerDao(PatrolOfflinePointItem.class, patrolOfflinePointTaskDao);
		registerDao(PatrolOfflinePoint.class, patrolOfflinePointDao);
		registerDao(Module.class, moduleDao);
	}

	/**
	 * Returns the DAO built for this session, which uses the identity scope given to the
	 * constructor.
	 */
	public UserInfoDao getUserInfoDao() {
		return userInfoDao;
	}

	public CompanyDao getCompanyDao() {
		return companyDao;
	}

	public FileInfoDao getFileInfoDao() {
		return fileInfoDao;
	}

	public DBInfoDao getDBInfoDao() {
		return dbInfoDao;
	}

	public RecentlyOpenedProjectDao getRecentlyOpenedProjectDao() {
		return recentlyOpenedProjectDao;
	}

	public KeywordSearchDao getKeywordSearchDao() {
		return keywordSearchDao;
	}

	public ProjTagDao getProjTagDao() {
		return projTagDao;
	}

	public ProjDocTagDao getProjDocTagDao() {
		return projDocTagDao;
	}

	public ProjDocDownloadDao getProjDocDownloadDao() {
		return projDocDownloadDao;
	}

	public ModelCfgDao getModelCfgDao() {
		return modelCfgDao;
	}

	public DocUploadRecordDao getDocUploadRecordDao() {
		return docUploadRecordDao;
	}

	public ConsumptionHistoryDao getConsumptionHistoryDao() {
		return consumptionHistoryDao;
	}

	public PatrolOfflinePointTaskDao getPatrolOfflinePointTaskDao() {
		return patrolOfflinePointTaskDao;
	}

	public PatrolOfflinePointDao getPatrolOfflinePointDao() {
		return patrolOfflinePointDao;
	}

	public ModuleDao getModuleDao() {
		return moduleDao;
	}
}
