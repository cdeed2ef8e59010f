/*
 * Presents the PhoneNumber sequence held behind the handle swigCPtr as a java.util.List. Every
 * read and write goes through enginesdkJNI along with that handle. Public List methods bump
 * modCount on structural changes and then call private do* helpers. Those helpers wrap any
 * returned handle in a PhoneNumber with the ownership flag that case needs. delete() releases the
 * handle at most once, and finalize() calls it as a fallback.
 */
package com.evrizo.engine;

import java.util.AbstractList;
import java.util.RandomAccess;

public class PhoneNumbers extends AbstractList<PhoneNumber>
  implements RandomAccess
{
  /**
   * True when this wrapper must free swigCPtr; only then does delete() pass the handle to
   * delete_PhoneNumbers.
   */
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected PhoneNumbers(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  private void doAdd(PhoneNumber x) {
    enginesdkJNI.PhoneNumbers_doAdd__SWIG_0(swigCPtr, this, PhoneNumber.getCPtr(x), x); } 
  /**
   * Synchronized and repeatable: ownership is cleared before the free and the handle is zeroed
   * after, so a second call, such as the one from finalize(), does nothing.
   */
  public synchronized void delete() { if (swigCPtr != 0L) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_PhoneNumbers(swigCPtr);
      }
      swigCPtr = 0L;
    }
  }

  protected void removeRange(int fromIndex, int toIndex)
  {
    // Bumping modCount lets AbstractList iterators fail fast instead of walking a list that
    // changed under them; remove and both add methods do the same.
    ++modCount; doRemoveRange(fromIndex, toIndex);
  }

  private void doAdd(int index, PhoneNumber x) {
    enginesdkJNI.PhoneNumbers_doAdd__SWIG_1(swigCPtr, this, index, PhoneNumber.getCPtr(x), x); } 
  public PhoneNumber get(int index) {
    return doGet(index);
  }
  public PhoneNumber remove(int index) {
    ++modCount; return doRemove(index); } 
  public PhoneNumber set(int index, PhoneNumber val) {
    // modCount is left alone because replacing an element keeps the size, which the List contract
    // does not treat as a structural change.
    return doSet(index, val);
  }
  public boolean add(PhoneNumber x) {
    ++modCount; doAdd(x); return true; } 
  public PhoneNumbers(PhoneNumber[] initialElements) {
    // Reserving the array length first lets the store size itself once; an array of 3 gives
    // reserve(3) and then three add calls.
    this(); reserve(initialElements.length);

    for (PhoneNumber e : initialElements)
      add(e);
  }

  public void add(int index, PhoneNumber x)
  {
    ++modCount; doAdd(index, x);
  }

  public PhoneNumbers(Iterable<PhoneNumber> initialElements) {
    this();
    for (PhoneNumber e : initialElements)
      add(e);
  }

  public PhoneNumbers()
  {
    this(enginesdkJNI.new_PhoneNumbers__SWIG_0(), true);
  }

  public PhoneNumbers(PhoneNumbers other)
  {
    this(enginesdkJNI.new_PhoneNumbers__SWIG_1(getCPtr(other), other), true);
  }

  public PhoneNumbers(int count, PhoneNumber value)
  {
    this(enginesdkJNI.new_PhoneNumbers__SWIG_2(count, PhoneNumber.getCPtr(value), value), true);
  }

  private PhoneNumber doGet(int index) {
    // Ownership is false because the returned PhoneNumber refers to an element this list still
    // holds, so deleting the wrapper frees nothing.
    return new PhoneNumber(enginesdkJNI.PhoneNumbers_doGet(swigCPtr, this, index), false);
  }

  private PhoneNumber doRemove(int index) {
    // The removed element is wrapped as owned, so its own delete() or finalize() frees it.
    return new PhoneNumber(enginesdkJNI.PhoneNumbers_doRemove(swigCPtr, this, index), true);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    enginesdkJNI.PhoneNumbers_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

  private PhoneNumber doSet(int index, PhoneNumber val) {
    // The replaced element comes back as an owning wrapper, like in doRemove.
    return new PhoneNumber(enginesdkJNI.PhoneNumbers_doSet(swigCPtr, this, index, PhoneNumber.getCPtr(val), val), true);
  }

  private int doSize() {
    return enginesdkJNI.PhoneNumbers_doSize(swigCPtr, this);
  }

  protected static long getCPtr(PhoneNumbers obj)
  {
    // A null list maps to handle 0, which the copy constructor passes on unchanged.
    return obj == null ? 0L : obj.swigCPtr;
  }

  public long capacity()
  {
    return enginesdkJNI.PhoneNumbers_capacity(swigCPtr, this);
  }

  public void clear()
  {
    enginesdkJNI.PhoneNumbers_clear(swigCPtr, this);
  }

  protected void finalize() {
    delete();
  }

  public boolean isEmpty()
  {
    return enginesdkJNI.PhoneNumbers_isEmpty(swigCPtr, this);
  }

  public void reserve(long n)
  {
    enginesdkJNI.PhoneNumbers_reserve(swigCPtr, this, n);
  }

  public int size()
  {
    return doSize();
  }
}
