package com.welrator.tp;

/**
 * TpPage - страница пульта.
 */
public interface TpPage extends TpGroup {

  /**
   * @return - возвращает ссылку на пульт, к которому относится данная страница.
   */
  TpRemote getRemote();

}
