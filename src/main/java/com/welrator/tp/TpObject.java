package com.welrator.tp;

import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.comp.Size;
import com.welrator.tp.ev.TpEvent;
import com.welrator.tp.ev.TpEventListener;

import java.beans.PropertyChangeListener;
import java.util.Enumeration;

/**
 * Базовый интерфейс оконно-подобных объектов пульта.
 * TpObject может быть видимым на экране (Tp Component)
 * или без отображения.
 */
public interface TpObject {

  /**
   * PropChange: Положение объекта.
   */
  static final String PROP_ORIGIN = "origin";
  /**
   * PropChange: Размеры в точках.
   */
  static final String PROP_SIZE = "size";
  /**
   * PropChange: Признак видимости.
   */
  static final String PROP_VISIBLE = "visible";
  /**
   * PropChange: Признак доступности.
   */
  static final String PROP_ENABLED = "enabled";
  /**
   * PropChange: Отладочное и программное имя: Например, используется,
   * в удалённом интерфейсе.
   */
  static final String PROP_NAME = "name";
  /**
   * PropChange: Смещение холста объекта.
   */
  static final String PROP_OFFSET = "offset";
  /**
   * PropChange: Отображаемое пользователю название объекта.
   */
  static final String PROP_DISPLAY_NAME = "displayName";
  /**
   * PropChange: задание всплывающей подсказки для Tp-объекта.
   */
  static final String PROP_SHORT_DESCRIPTION = "shortDescription";
  /**
   * Устанавливает новое положение Tp-Объекта у родителя.
   * 
   * @param origin новое положение объекта.
   */
  void setOrigin(Point origin);

  /**
   * Устанавливает новый размер Tp-Объекта.
   * 
   * @param size новый размер.
   */
  void setSize(Size size);

  /**
   * @return - Положение Tp-Объекта.
   */
  Point getOrigin();

  /* Установка и получение имени объекта для отладки. */

  /**
   * Устанавливает отладочное или программное имя объекта Например,
   * используется, в удалённом интерфейсе.
   */
  void setName(String name);

  /**
   * @return - Отладочное или программное, не отображаемое пользователю
   * название Tp-Объекта. Например, используется, в удалённом интерфейсе.
   */
  String getName();

  /**
   * @return смещение холста Tp-Объекта.
   */
  Point getOffset();

  /**
   * The offset shifts this object's canvas. TpGroupSupport treats a point on an object's canvas
   * plus its offset as the matching point in the parent. It adds the offset to repaint areas sent
   * up, and subtracts it from a hit-test point before searching the object's children. For
   * example, offset (100, 40) maps canvas point (10, 5) to parent point (110, 45).
   */
  void setOffset(Point offset);

  /* Интерфейс получения видимости элемента */

  /**
   * @return - признак видимости Tp-Объекта с учётом видимости его родителей.
   */
  boolean isDeepVisible();

  /**
   * Управление видимостью компонента или группы.
   * 
   * @param visible - признак видимости Tp-Объекта.
   */
  void setVisible(boolean visible);

  /**
   * @return - признак видимости Tp-Объекта среди "братьев".
   */
  boolean isVisible();

  /**
   * @return - Возвращает признак доступности компонента.
   */
  boolean isEnabled();

  /**
   * Разрешает и запрещает доступность компонента.
   */
  void setEnabled(boolean enabled);

  /**
   * Задание всплывающей подсказки для Tp-объекта.
   */
  void setShortDescription(String shortDescription);

  /**
   * Задание отображаемого пользователю названия объекта.
   */
  void setDisplayName(String displayName);

  /**
   * @return - Отображаемое пользователю название Tp-Объекта.
   */
  String getDisplayName();

  /**
   * @return всплывающая подсказка Tp-Объекта.
   */
  String getShortDescription();

  /**
   * @return - размеры Tp-Объекта на экране в пикселях.
   */
  Size getSize();

  /**
   * @return - экранное расположение Tp-Объекта на экране в пикселях.
   */
  Rect getBounds();

  /**
   * @return - прямоугольник Tp-Объекта в координатах родителя.
   */
  Rect getFrame();

  /**
   * @return корневая группа иерархии.
   */
  TpGroup getRoot();

  /**
   * Добавление слушателя управления рисованием.
   * 
   * @param listener - слушатель события
   */
  void addDrawManagerListener(DrawManagerListener listener);

  /**
   * Удаление слушателя управления рисованием.
   * 
   * @param listener - слушатель события
   */
  void removeDrawManagerListener(DrawManagerListener listener);

  /**
   * @return Возвращает ссылку на родительский элемент Tp-Объекта.
   */
  TpGroup getParent();

  /**
   * Устанавливает родителя Tp-Объекта.
   * 
   * @param parent - родитель.
   */
  TpGroup setParent(TpGroup parent);

  /**
   * Уведомление об изменении состава слушателей событий объекта
   * или его дочерних объектов.
   */
  void eventListenersChanged();

  /**
   * Отсоединяет TpObject от родительской группы.
   */
  void removeFromParent();

  /**
   * Преобразование координат точки из СК Tp-Объекта в СК другого объекта.
   * @param p
   * - точка в координатах Tp-Объекта.
   * @param target
   * - объект, в координаты которого переводится точка.
   * @return - преобразованная точка.
   */
  Point convertTo(Point p, TpObject target);

  /**
   * @param location
   * - точка поиска.
   * 
   * @return самый вложенный объект, содержащий точку, или null.
   */
  TpObject getComponentAt(Point location);

  /**
   * @param location - точка поиска.
   * @return - перечисление объектов, содержащих точку.
   */
  Enumeration<TpObject> getComponentsAt(Point location);

  /**
   * @param location - точка поиска.
   * @return - перечисление объектов, содержащих точку, в обратном порядке.
   */
  Enumeration<TpObject> getComponentsAtReverse(Point location);

  /**
   * Доставка события самому Tp-Объекту.
   * 
   * @param event - событие или уведомление
   */
  void dispatchEvent(TpEvent event);

  /**
   * Данная функция вызывает рекурсивное уведомление подписчиков на интересуемые события
   * с учётом мета-фильтров, хранимых в маске.
   * 
   * @param event - событие или уведомление
   */
  void redispatchEvent(TpEvent event);

  /**
   * @return Возвращает флажки событий.
   */
  long getEventsMask();

  /**
   * Функция регистрации подписчика.
   * 
   * @param listener - слушатель.
   * @param type - тип событий для регистрации.
   */
  void addEventListener(TpEventListener listener, TpEvent.Type type);

  /**
   * @param type - тип событий.
   * @return - признак обработки событий данного типа.
   */
  boolean isEventTarget(TpEvent.Type type);

  /**
   * Стирание подписчика.
   * 
   * @param listener - слушатель.
   * @param type - тип событий.
   */
  void removeEventListener(TpEventListener listener, TpEvent.Type type);

  /**
   * Удаляет подписчика со всех типов событий.
   * @param listener
   * - слушатель.
   */
  void removeEventListener(TpEventListener listener);

  /**
   * Удаляет всех подписчиков для Tp-Объекта.
   */
  void removeAllEventListeners();

  /**
   * @return Возвращает флажки событий, на которые подписаны дочерние объекты.
   */
  long getChildEventsMask();

  /**
   * Добавление слушателя изменения свойств.
   * 
   * @param listener
   * - слушатель
   */
  void addPropertyChangeListener(PropertyChangeListener listener);

  /**
   * Удаление слушателя изменения свойств.
   */
  void removePropertyChangeListener(PropertyChangeListener listener);

  /**
   * Добавление слушателя изменения конкретного свойства
   */
  void addPropertyChangeListener(String propertyName,
      PropertyChangeListener listener);

  /**
   * Удаление слушателя изменения конкретного свойства
   */
  void removePropertyChangeListener(String propertyName,
      PropertyChangeListener listener);

  /**
   * @return - возвращает список слушателей Property Changes
   */
  PropertyChangeListener[] getPropertyChangeListeners();

  /**
   * @return - возвращает список слушателей Property Changes для указанного свойства.
   */
  PropertyChangeListener[] getPropertyChangeListeners(String propertyName);

  /**
   * @return - возвращает список слушателей управления рисованием для
   * Tp-Объекта
   */
  Enumeration<DrawManagerListener> getDrawManagerListeners();
}
