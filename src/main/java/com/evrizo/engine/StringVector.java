/*
 * Presents a string sequence behind the handle swigCPtr as a java.util.List, passing every
 * operation to enginesdkJNI with that handle. Elements cross as plain Java Strings, so no element
 * wrappers or ownership flags appear. Public methods count structural changes in modCount before
 * calling the private do* helpers. delete() frees the handle once when this wrapper owns it, and
 * finalize() calls delete() as a fallback.
 */
package com.evrizo.engine;

import java.util.AbstractList;
import java.util.RandomAccess;

public class StringVector extends AbstractList<String>
  implements RandomAccess
{
  /**
   * delete() frees swigCPtr only when this flag is true.
   */
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected StringVector(long cPtr, boolean cMemoryOwn)
  {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }

  private void doAdd(String x) {
    enginesdkJNI.StringVector_doAdd__SWIG_0(this.swigCPtr, this, x);
  } 
  /**
   * Clearing ownership before the free and zeroing the handle after makes repeated calls,
   * including the one from finalize(), do nothing.
   */
  public synchronized void delete() { if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        enginesdkJNI.delete_StringVector(this.swigCPtr);
      }
      this.swigCPtr = 0L;
    }
  }

  protected void removeRange(int fromIndex, int toIndex)
  {
    // Counting the change in modCount lets AbstractList iterators fail fast; remove and both add
    // overloads do the same.
    ++this.modCount; doRemoveRange(fromIndex, toIndex);
  }

  private void doAdd(int index, String x) {
    enginesdkJNI.StringVector_doAdd__SWIG_1(this.swigCPtr, this, index, x);
  } 
  public String get(int index) {
    return doGet(index);
  }
  public String remove(int index) {
    ++this.modCount; return doRemove(index); } 
  public String set(int index, String val) {
    // modCount is left alone because a replacement keeps the size.
    return doSet(index, val);
  }
  public boolean add(String x) {
    ++this.modCount; doAdd(x); return true; } 
  public StringVector(String[] initialElements) {
    // Reserving first sizes the store once; new StringVector(new String[]{"a","b"}) calls
    // reserve(2) and then two adds.
    this(); reserve(initialElements.length);

    for (String e : initialElements)
      add(e);
  }

  public void add(int index, String x)
  {
    ++this.modCount; doAdd(index, x);
  }

  public StringVector(Iterable<String> initialElements) {
    this();
    for (String e : initialElements)
      add(e);
  }

  public StringVector()
  {
    this(enginesdkJNI.new_StringVector__SWIG_0(), true);
  }

  public StringVector(StringVector other)
  {
    this(enginesdkJNI.new_StringVector__SWIG_1(getCPtr(other), other), true);
  }

  public StringVector(int count, String value)
  {
    this(enginesdkJNI.new_StringVector__SWIG_2(count, value), true);
  }

  private String doGet(int index) {
    // The String comes back directly, so no ownership bookkeeping applies here or in doRemove and
    // doSet.
    return enginesdkJNI.StringVector_doGet(this.swigCPtr, this, index);
  }

  private String doRemove(int index) {
    return enginesdkJNI.StringVector_doRemove(this.swigCPtr, this, index);
  }

  private void doRemoveRange(int fromIndex, int toIndex) {
    enginesdkJNI.StringVector_doRemoveRange(this.swigCPtr, this, fromIndex, toIndex);
  }

  private String doSet(int index, String val) {
    return enginesdkJNI.StringVector_doSet(this.swigCPtr, this, index, val);
  }

  private int doSize() {
    return enginesdkJNI.StringVector_doSize(this.swigCPtr, this);
  }

  protected static long getCPtr(StringVector obj)
  {
    // A null vector maps to handle 0 for the copy constructor.
    return obj == null ? 0L : obj.swigCPtr;
  }

  public long capacity()
  {
    return enginesdkJNI.StringVector_capacity(this.swigCPtr, this);
  }

  public void clear()
  {
    enginesdkJNI.StringVector_clear(this.swigCPtr, this);
  }

  protected void finalize() {
    delete();
  }

  public boolean isEmpty()
  {
    return enginesdkJNI.StringVector_isEmpty(this.swigCPtr, this);
  }

  public void reserve(long n)
  {
    enginesdkJNI.StringVector_reserve(this.swigCPtr, this, n);
  }

  public int size()
  {
    return doSize();
  }
}
