package com.talrero.sc.security.passman.impl;

import com.talrero.sc.security.passman.impl.masterpw.entrust.Ent2JceMasterPassword;
import com.talrero.sc.security.passman.masterpw.MasterPasswordException;

/**
 * <p>Supports password migration to the new algorithm.</p>
 */
class MigratingMpw
  extends Ent2JceMasterPassword
{
  /**
   * Saves the password to a file by delegating to the parent
   * implementation.
   *
   * @throws    MasterPasswordException   Thrown if the
   *            file cannot be saved.
   */
  @Override
  public void saveToFile ()
    throws MasterPasswordException
  {
    // Only delegates to the parent, so saving behaves exactly as in Ent2JceMasterPassword.
    super.saveToFile();
  }

  /**
   * Resets the password to null.
   */
  public void resetPassword ()
  {
    // Writes the parent's _password field directly and touches no other parent state.
    super._password = null;
  }
}
