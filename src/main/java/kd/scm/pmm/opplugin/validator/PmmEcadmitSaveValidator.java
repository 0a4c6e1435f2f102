/*
 * Checks e-commerce platform account records before they are saved, adding one error per record
 * and moving to the next record at the first failure. Records for the ECPLATFORM_JD platform must
 * also carry an invoice organisation code and an email when the default mall version is on. Every
 * platform other than ECPLATFORM_SELF needs entry rows. Rows for platforms other than SUNING and
 * XFS then need a company organisation and a unique, non-blank account, and a password except on
 * ZKH. Passwords that cannot be decrypted are encrypted in place on the entry, so validation also
 * changes the data being saved.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.AESUtil;
import kd.scm.common.util.MalOrderUtil;

public class PmmEcadmitSaveValidator extends AbstractValidator {
	private static Log log = LogFactory.getLog(PmmEcadmitSaveValidator.class);
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String PLATFORM = "platform";
	private static final String ENTRY_MALLACCOUNT = "mallaccount";
	private static final String ENTRY_MALL_MA = "mallpwd";
	private static final String ENTRY_COMPANYORG = "companyorg";

	/**
	 * Each failed check calls addErrorMessage and then uses continue or continue entities, so
	 * every record gets at most one error.
	 */
	public void validate() {
		entities: for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			// Both conditions must hold: the default mall version flag and the ECPLATFORM_JD
			// platform value. A null platform throws here, because equals is called on the fetched
			// string.
			if (MalOrderUtil.getDefaultMalVersion()
					&& dynamicObject.getString(PLATFORM).equals(EcPlatformEnum.ECPLATFORM_JD.getVal())) {
				String invoiceOrgCode = dynamicObject.getString("invoiceorgcode");
				String email = dynamicObject.getString("emalemail");
				if (StringUtils.isEmpty(invoiceOrgCode)) {
					this.addErrorMessage(extendedDataEntity, ResManager
							.loadKDString("（京东）开票机构码不能为空。", "PmmEcadmitSaveValidator_0", "scm-pmm-opplugin", new Object[0]));
					// The first error ends the checks of this entity; the next entity is checked.
					continue;
				}
				if (StringUtils.isEmpty(email)) {
					this.addErrorMessage(extendedDataEntity, ResManager
							.loadKDString("（京东）指定电商邮箱不能为空。", "PmmEcadmitSaveValidator_1", "scm-pmm-opplugin", new Object[0]));
					continue;
				}
			}
			// ECPLATFORM_SELF records may have no entry rows at all. Every other platform needs at
			// least one row.
			if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(dynamicObject.getString(PLATFORM))
					&& CollectionUtils.isEmpty(dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY))) {
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("分录行授权组织不能为空。", "PmmEcadmitSaveValidator_2", "scm-pmm-opplugin", new Object[0]));
				continue;
			}

			// Suning and XFS stop after the non-empty entry check.
			if (Stream.of(EcPlatformEnum.ECPLATFORM_SUNING.getVal(), EcPlatformEnum.ECPLATFORM_XFS.getVal())
					.anyMatch(source -> StringUtils.equals(source, dynamicObject.getString(PLATFORM)))) {
				continue;
			}

			// Only non-self platforms reach this block, and they are known to have entry rows from
			// the check above. SUNING and XFS never reach it.
			if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(dynamicObject.getString(PLATFORM))) {
				// Maps each account to the seq of the first row that used it, so a duplicate can
				// name both rows.
				Map<String, Integer> entryMap = new HashMap<>(1024);
				DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
				for (int i = 0; i < entryEntity.size(); i++) {
					DynamicObject entry = entryEntity.get(i);
					// A missing or zero company organisation id fails the record. The reported row
					// number is the 1-based loop index, so the third row is reported as 3.
					Long org = (Long) entry.get("companyorg_id");
					if (null == org || org.longValue() == 0) {
						this.addErrorMessage(extendedDataEntity, String.format(
								ResManager.loadKDString("分录%1$s行授权组织不能为空。", "PmmEcadmitSaveValidator_3",
										"scm-pmm-opplugin", new Object[0]),
								i + 1));
						continue entities;
					}

					// 需要校验 同个账号不能重复
					if (null != entryMap.get(entry.getString(ENTRY_MALLACCOUNT))) {
						this.addErrorMessage(extendedDataEntity,
								String.format(ResManager.loadKDString("分录%1$s行的账号和分录%2$s行的账号是相同的。",
										"PmmEcadmitSaveValidator_4", "scm-pmm-opplugin", new Object[0]),
										entryMap.get(entry.getString(ENTRY_MALLACCOUNT)), i + 1));
						continue entities;
					}
					// If rows with seq 2 and 5 share an account, row 5 finds 2 stored here and the
					// message cites rows 2 and 5. Two rows with null accounts also collide,
					// because HashMap accepts a null key, and this happens before the
					// blank-account check in the second pass.
					entryMap.put(entry.getString(ENTRY_MALLACCOUNT), entry.getInt("seq"));
				}

				// This second pass runs only after every row has passed the organisation and
				// duplicate checks.
				for (int i = 0; i < entryEntity.size(); i++) {
					DynamicObject entry = entryEntity.get(i);
					String pw = entry.getString(ENTRY_MALL_MA);
					String mallaccount = entry.getString(ENTRY_MALLACCOUNT);
					// ZKH rows may leave the password blank. Every other platform requires one.
					if (!EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(dynamicObject.getString(PLATFORM))
							&& StringUtils.isBlank(pw)) {
						this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("密码不能为空。",
								"PmmEcadmitSaveValidator_5", "scm-pmm-opplugin", new Object[0]));
						continue entities;
					}
					if (StringUtils.isBlank(mallaccount)) {
						this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("平台账号不能为空。",
								"PmmEcadmitSaveValidator_6", "scm-pmm-opplugin", new Object[0]));
						continue entities;
					}
					String encryption = "";
					// 解密失败说明密码为明文，需加密后保存
					try {
						// The decrypted value is thrown away. The call only tests whether the
						// stored password is already ciphertext.
						AESUtil.decryptToStringNew(pw);
					} catch (Exception e) {
						try {
							encryption = AESUtil.encryptToStringNew(pw);
							entry.set(ENTRY_MALL_MA, encryption);
						} catch (Exception e1) {
							log.info("$$$$$$" + e.getMessage());
							// Unlike the other checks, a failed encryption throws and stops
							// validation for all remaining records instead of adding a message.
							throw new KDException(new ErrorCode("errorargs", ResManager
									.loadKDString("密码加密异常。", "PmmEcadmitSaveValidator_7", "scm-pmm-opplugin", new Object[0])),
									new Object[] { e1.getMessage() });
						}
					}
				}

			}
		}
	}
}
