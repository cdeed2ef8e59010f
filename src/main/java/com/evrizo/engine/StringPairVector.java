/*
 * Presents the StringPair sequence behind the handle swigCPtr as a java.util.List, passing every
 * operation to enginesdkJNI together with that handle. Public methods record structural changes in
 * modCount and then call private do* helpers. Those helpers wrap returned handles in StringPair
 * objects with the ownership flag each case needs. delete() frees the handle once when this
 * wrapper owns it, and finalize() falls back to it.
 */
package com.evrizo.engine;

import java.util.AbstractList;
import java.util.RandomAccess;

public class StringPairVector extends AbstractList<StringPair>
  implements RandomAccess
{
  /**
   * Only when this is true does delete() hand swigCPtr to delete_StringPairVector.
   */
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected StringPairVector(long cPtr, boolean cMemoryOwn)
  {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }

  private void doAdd(StringPair x) {
    enginesdkJNI.StringPairVector_doAdd__SWIG_0(this.swigCPtr, this, StringPair.getCPtr(x), x); } 
  /**
   * Synchronized and repeatable: clearing ownership before the free and zeroing the handle after
   * means a later call or finalize() does nothing.
   */
  public synchronized void delete() { if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        enginesdkJNI.delete_StringPairVector(this.swigCPtr);
      }
      this.swigCPtr = 0L;
    }
  }

  protected void removeRange(int fromIndex, int toIndex)
  {
    // The modCount bump makes AbstractList iterators fail fast after a change; remove and both add
    // overloads do the same.
    ++this.modCount; doRemoveRange(fromIndex, toIndex);
  }

  private void doAdd(int index, StringPair x) {
    enginesdkJNI.StringPairVector_doAdd__SWIG_1(this.swigCPtr, this, index, StringPair.getCPtr(x), x); } 
  public StringPair get(int index) {
    return doGet(index);
  }
  public StringPair remove(int index) {
    ++this.modCount; return doRemove(index); } 
  public StringPair set(int index, StringPair val) {
    // modCount is left alone because replacing an element keeps the size, which is not a
    // structural change.
    return doSet(index, val);
  }
  public boolean add(StringPair x) {
    ++this.modCount; doAdd(x); return true; } 
  public StringPairVector(StringPair[] initialElements) {
    // Reserving the array length first sizes the store once; two pairs give reserve(2) and then
    // two add calls.
    this(); reserve(initialElements.length);

    for (StringPair e : initialElements)
      add(e);
  }

  public void add(int index, StringPair x)
  {
    ++this.modCount; doAdd(index, x);
  }

  public StringPairVector(Iterable<StringPair> initialElements) {
    this();
    for (StringPair e : initialElements)
      add(e);
  }

  public StringPairVector()
  {
    this(enginesdkJNI.new_StringPairVector__SWIG_0(), true);
  }

  public StringPairVector(StringPairVector other)
  {
    this(enginesdkJNI.new_StringPairVector__SWIG_1(getCPtr(other), other), true);
  }

  public StringPairVector(int count, StringPair value)
  {
    this(enginesdkJNI.new_StringPairVector__SWIG_2(count, StringPair.getCPtr(value), value), true);
  }

  private StringPair doGet(int index) {
    // The wrapper does not own the element, which stays in this list, so deleting it frees
    // nothing.
    return new StringPair(enginesdkJNI.StringPairVector_doGet(this.swigCPtr, this, index), false);
  }

  private StringPair doRemove(int index) {
    // The removed pair is returned as an owning wrapper, so its delete() or finalize() frees it.
    return new StringPair(enginesdkJNI.StringPairVector_doRemove(this.swigCPtr, this, index), true);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    enginesdkJNI.StringPairVector_doRemoveRange(this.swigCPtr, this, fromIndex, toIndex);
  }

  private StringPair doSet(int index, StringPair val) {
    // The replaced pair comes back owned, like in doRemove.
    return new StringPair(enginesdkJNI.StringPairVector_doSet(this.swigCPtr, this, index, StringPair.getCPtr(val), val), true);
  }

  private int doSize() {
    return enginesdkJNI.StringPairVector_doSize(this.swigCPtr, this);
  }

  protected static long getCPtr(StringPairVector obj)
  {
    // A null vector maps to handle 0, which the copy constructor passes on.
    return obj == null ? 0L : obj.swigCPtr;
  }

  public long capacity()
  {
    return enginesdkJNI.StringPairVector_capacity(this.swigCPtr, this);
  }

  public void clear()
  {
    enginesdkJNI.StringPairVector_clear(this.swigCPtr, this);
  }

  protected void finalize() {
    delete();
  }

  public boolean isEmpty()
  {
    return enginesdkJNI.StringPairVector_isEmpty(this.swigCPtr, this);
  }

  public void reserve(long n)
  {
    enginesdkJNI.StringPairVector_reserve(this.swigCPtr, this, n);
  }

  public int size()
  {
    return doSize();
  }
}
