package com.welrator.tp;

import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.ev.TpModelEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ListIterator;

/**
 * Реализация Логической Группы объектов интерфейса.
 */
public class TpGroupSupport {

  /**
   * Shared by every call that has nothing to return, so empty groups and points outside the bounds
   * allocate nothing. It holds no state, so one instance serves all callers.
   */
  private static Enumeration EMPTY_ENUMERATION = new Enumeration<TpObject>() {
    public boolean hasMoreElements() {
      return false;
    }

    public TpObject nextElement() {
      return null;
    }
  };

  // Общий владелец.
  protected TpGroup owner;

  // Список дочерних объектов.
  protected final ArrayList<TpObject> children = new ArrayList<TpObject>();

  public TpGroupSupport(TpGroup owner) {
    this.owner = owner;
  }

  /**
   * 
   * @param source - источник перерисовки.
   * @param invalidArea - область перерисовки относительно положения объекта source.
   * 
   * Генерация исходящей перерисовки.
   * - Цикл по подписчикам и рассылка.
   * - Проверка наличия родителя. Если он есть, то исходящая перерисовка передаётся ему, как дочерняя.
   */
  public void childFireInvalidate(TpObject source, Rect invalidArea) {
    
    // A child's repaint request is handled exactly like the group's own: the area goes to this
    // group's draw listeners and then climbs to the parent.
    fireInvalidate(source, invalidArea);
    
  }
  
  /**
   * Listeners of this group get the area in this group's coordinates, and the parent gets a
   * shifted copy, so the caller's Rect is never modified. Each level repeats this, so one call
   * reaches every ancestor up to the root.
   */
  public void fireInvalidate(TpObject source, Rect invalidArea) {

    if (invalidArea == null || invalidArea.isEmpty()) {
      // Если размер пустой, то перерисовки не будет,
      // поэтому никого не уведомляем.
      return;
    }

    // Рассылка всем слушателям управления рисованием.
    Enumeration<DrawManagerListener> iter = owner.getDrawManagerListeners();
    if (iter != null) {
      while (iter.hasMoreElements()) {
        DrawManagerListener listener = iter.nextElement();
        listener.invalidate(source, invalidArea);
      }
    }

    // Проверка наличия родителя.
    TpGroup pg = owner.getParent();
    if (pg != null) {
      // Вычисление оффсета и смещение invalidArea.
      Point offset = owner.getOffset();
      // The area is moved by this group's canvas offset before going up. For example, area (10, 5,
      // 20x20) with offset (100, 40) reaches the parent as (110, 45, 20x20).
      invalidArea =
          new Rect(invalidArea.x + offset.x, invalidArea.y + offset.y,
              invalidArea.width, invalidArea.height);
      pg.childFireInvalidate(source, invalidArea);
    }
  }

  /**
   * Collections.enumeration walks the live list, so adding or removing children while enumerating
   * throws ConcurrentModificationException.
   */
  public Enumeration<TpObject> children() {
    return children.isEmpty() ? EMPTY_ENUMERATION : Collections
        .enumeration(children);
  }

  /**
   * The iterator is live. Changes made through it bypass the parent linking and the events that
   * add and remove perform.
   */
  public ListIterator<TpObject> childrenIterator() {
    return children.listIterator();
  }

  public void add(TpObject child, int index) {
    // The index applies to the list after the child is taken out. With [A, B, C], add(A, 2) first
    // gives [B, C], then [B, C, A]. The child keeps its parent, so only Modified is sent, not
    // Inserted or Attached.
    if (children.contains(child)) {
      children.remove(child);
      children.add(index, child);
      // Уведомляем получателей событий.
      owner.redispatchEvent(new TpModelEvent(TpModelEvent.ID.Modified, owner,
          child));
      // Уведомляем дочерний объект.
      child.dispatchEvent(new TpModelEvent(TpModelEvent.ID.Modified, owner,
          child));
      // Так-как при этом обновляются координаты, - необходима перерисовка.
      // - Проверка видимости группы и дочернего объекта.
      if (owner.isVisible() && child.isVisible()) {
        fireInvalidate(child, child.getFrame());
      }
    } else {
      // Отлинковка от предидущего владельца.
      child.removeFromParent();

      // Добавление и связывание.
      children.add(index, child);
      // Membership and the parent link are set before any event is sent, so handlers of Inserted
      // and Attached already see the child in place.
      child.setParent(owner);

      // Если изменилось состояние листенеров,
      // то нужно уведомить родителей, если он есть.
      if (child.getEventsMask() != 0 || child.getChildEventsMask() != 0) {
        // Уведомление родителей об изменении листенеров.
        owner.eventListenersChanged();
      }

      // Уведомление получателей событий.
      owner.redispatchEvent(new TpModelEvent(TpModelEvent.ID.Inserted, owner,
          child));

      // Теперь можно уведомить сам даочерний объект.
      child.dispatchEvent(new TpModelEvent(TpModelEvent.ID.Attached, owner,
          child));
      
      // - Проверка видимости группы и дочернего объекта.
      if (owner.isVisible() && child.isVisible()) {
        // The repaint comes last, after the events, and only when both the group and the child are
        // visible. The area is the child's frame.
        fireInvalidate(child, child.getFrame());
      }
    }
  }

  /**
   * Appends at the end. A child already in this group stays where it is, and nothing is sent.
   */
  public void add(TpObject child) {
    if (!children.contains(child)) {
      // Отлинковка от предидущего владельца.
      child.removeFromParent();

      // Добавление и связывание.
      children.add(child);
      child.setParent(owner);

      // Если изменилось состояние листенеров,
      // то нужно уведомить родителей, если он есть.
      if (child.getEventsMask() != 0 || child.getChildEventsMask() != 0) {
        // Уведомление родителей об изменении листенеров.
        owner.eventListenersChanged();
      }

      // Уведомление получателей событий.
      owner.redispatchEvent(new TpModelEvent(TpModelEvent.ID.Inserted, owner,
          child));

      // Теперь можно уведомить сам даочерний объект.
      child.dispatchEvent(new TpModelEvent(TpModelEvent.ID.Attached, owner,
          child));
      
      // - Проверка видимости группы и дочернего объекта.
      if (owner.isVisible() && child.isVisible()) {
        fireInvalidate(child, child.getFrame());
      }
    }
  }

  /**
   * ArrayList.remove throws IndexOutOfBoundsException for a bad index before any unlinking or
   * events. The steps mirror add: list, parent link, listener mask, Deleted to this group,
   * Detached to the child, then the repaint.
   */
  public TpObject remove(int index) {
    TpObject child = children.remove(index);
    child.removeFromParent();

    // Если изменилось состояние листенеров,
    // то нужно уведомить родителей, если он есть.
    if (child.getEventsMask() != 0 || child.getChildEventsMask() != 0) {
      // Уведомление родителей об изменении листенеров.
      owner.eventListenersChanged();
    }

    // Уведомление получателей событий.
    owner.redispatchEvent(new TpModelEvent(TpModelEvent.ID.Deleted, owner,
        child));

    // Теперь можно уведомить сам даочерний объект.
    child.dispatchEvent(new TpModelEvent(TpModelEvent.ID.Detached, owner, child));
    
    // - Проверка видимости группы и дочернего объекта.
    if (owner.isVisible() && child.isVisible()) {
      // The child's own visibility flag is still checked after detaching, so a visible child
      // leaving a visible group repaints the area it left.
      fireInvalidate(child, child.getFrame());
    }
    
    return child;
  }

  public boolean contains(TpObject child) {
    return children.contains(child);
  }

  public int indexOf(TpObject child) {
    return children.indexOf(child);
  }

  /**
   * Returns false and sends nothing when the child is not in this group.
   */
  public boolean remove(TpObject child) {
    if (children.remove(child)) {
      child.removeFromParent();

      // Если изменилось состояние листенеров,
      // то нужно уведомить родителей, если он есть.
      if (child.getEventsMask() != 0 || child.getChildEventsMask() != 0) {
        // Уведомление родителей об изменении листенеров.
        owner.eventListenersChanged();
      }

      // Уведомление получателей событий.
      owner.redispatchEvent(new TpModelEvent(TpModelEvent.ID.Deleted, owner,
          child));

      // Теперь можно уведомить сам даочерний объект.
      child.dispatchEvent(new TpModelEvent(TpModelEvent.ID.Detached, owner,
          child));
      
      // - Проверка видимости группы и дочернего объекта.
      if (owner.isVisible() && child.isVisible()) {
        fireInvalidate(child, child.getFrame());
      }
      
      return true;
    }
    return false;
  }

  public int size() {
    return children.size();
  }

  /**
   * Returns null when p is outside this group's bounds, and returns the group itself when no child
   * claims p.
   */
  public TpObject getComponentAt(Point p) {
    Rect b = owner.getBounds();
    if (!b.contains(p)) {
      return null;
    }

    // Rewind to the end so the child added last is tested first and wins over earlier siblings.
    ListIterator<TpObject> iter = childrenIterator();
    while (iter.hasNext()) {
      iter.next();
    }

    while (iter.hasPrevious()) {
      TpObject child = iter.previous();
      Rect r = child.getFrame();

      if (r.contains(p)) {
        // p is shifted into the child's canvas for the nested search and then shifted back, so the
        // caller's point is unchanged on return. If a child's frame contains p but it returns
        // null, the search goes on with earlier siblings.
        Point ofs = child.getOffset();
        p.x -= ofs.x;
        p.y -= ofs.y;

        TpObject c = child.getComponentAt(p);

        p.x += ofs.x;
        p.y += ofs.y;

        if (c != null) {
          return c;
        }
      }
    }
    return owner;
  }

  public TpObject getAt(int index) {
    return children.get(index);
  }

  /**
   * Topmost first: matches inside the children from the last child to the first, each child's
   * own matches before it, and this group last. The enumeration runs in reverse mode, and so do
   * the nested ones.
   */
  public Enumeration<TpObject> getComponentsAt(Point p) {
    Rect b = owner.getBounds();
    if (!b.contains(p)) {
      return EMPTY_ENUMERATION;
    }

    return new ComponentAtEnum(childrenIterator(), owner, true, p);
  }

  /**
   * Drawing order: this group first, then matches inside its children, starting with the first
   * child. The enumeration runs in forward mode, and so do the nested ones.
   */
  public Enumeration<TpObject> getComponentsAtReverse(Point p) {
    Rect b = owner.getBounds();
    if (!b.contains(p)) {
      return EMPTY_ENUMERATION;
    }

    return new ComponentAtEnum(childrenIterator(), owner, false, p);
  }

  /**
   * Lazy depth-first enumeration of objects containing a point. One element is always read ahead,
   * so a null from next() ends the enumeration.
   */
  private static class ComponentAtEnum implements Enumeration<TpObject> {

    TpObject next = null;
    Enumeration<TpObject> curIter = null;
    ListIterator<TpObject> iter;
    boolean reverse;
    Point p;
    TpObject firstLast;

    ComponentAtEnum(ListIterator<TpObject> iter, TpObject firstLast,
        boolean reverse, Point p) {
      this.iter = iter;
      this.reverse = reverse;
      // For reverse order the iterator starts at the end and moves with previous().
      if (reverse) {
        // Перематываем на конец.
        while (iter.hasNext()) {
          iter.next();
        }
      }
      // Copied because p is shifted and restored in place during the walk, so the caller's point
      // is never touched.
      this.p = new Point(p);
      this.firstLast = firstLast;

      // Prefetch, so hasMoreElements only has to check next.
      this.next = next();
    }

    @Override
    public boolean hasMoreElements() {
      return next != null;
    }

    @Override
    public TpObject nextElement() {
      TpObject cur;
      if (next != null) {
        cur = next;
        next = next();
      } else {
        cur = null;
      }
      return cur;
    }

    /**
     * In forward mode the owner comes before any child. In reverse mode it comes only after the
     * iterator runs out.
     */
    private TpObject next() {
      if (firstLast != null && !reverse) {
        // Сначала идёт первый.
        // Удаляем из начала цепочки.
        TpObject cur = firstLast;

        firstLast = null;
        return cur;
      }

      TpObject cur;
      while (true) {

        // The current child's nested enumeration is drained before moving on to the next sibling.
        if (curIter != null) {
          if (curIter.hasMoreElements()) {
            return curIter.nextElement();
          } else {
            curIter = null;
          }
        }

        if (!reverse) {
          if (iter.hasNext()) {
            cur = iter.next();
          } else {
            return null;
          }
        } else {
          if (iter.hasPrevious()) {
            cur = iter.previous();
          } else {
            if (firstLast != null) {
              // Удаляем из начала цепочки.
              cur = firstLast;
              firstLast = null;
            } else {
              cur = null;
            }
            return cur;
          }
        }

        Rect r = cur.getFrame();

        // Children whose frame misses p are skipped without descending into them.
        if (r.contains(p)) {
          Point ofs = cur.getOffset();
          p.x -= ofs.x;
          p.y -= ofs.y;

          if (!reverse) {
            curIter = cur.getComponentsAtReverse(p);
          } else {
            curIter = cur.getComponentsAt(p);
          }

          p.x += ofs.x;
          p.y += ofs.y;
        }
      }
    }

  }

}
