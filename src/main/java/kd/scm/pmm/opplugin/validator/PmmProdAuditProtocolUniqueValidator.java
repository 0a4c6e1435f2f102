/*
 * Declares a validator whose validate adds no error messages.
 */
package kd.scm.pmm.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class PmmProdAuditProtocolUniqueValidator extends AbstractValidator {

	@Override
	public void validate() {
	}

}
