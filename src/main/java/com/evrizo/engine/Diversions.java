/*
 * java.util.List view of a native vector of DiversionMapping records. It is marked RandomAccess
 * because indexed access goes straight to native code. Public list methods delegate to private do*
 * helpers that call enginesdkJNI. add, both remove paths and removeRange bump the modCount
 * inherited from AbstractList, so its iterators can detect those changes. get returns borrowed
 * views into the vector, while remove and set return records the caller owns.
 */
package com.evrizo.engine;

import java.util.AbstractList;
import java.util.RandomAccess;

public class Diversions
  extends AbstractList<DiversionMapping>
  implements RandomAccess
{
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;
  
  protected Diversions(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  private void doAdd(DiversionMapping x)
  {
    enginesdkJNI.Diversions_doAdd__SWIG_0(swigCPtr, this, DiversionMapping.getCPtr(x), x);
  }
  
  public synchronized void delete()
  {
    if ((swigCPtr != 0L) && (swigCMemOwn))
    {
      swigCMemOwn = false;
      enginesdkJNI.delete_Diversions(swigCPtr);
    }
    swigCPtr = 0L;
  }
  
  /**
   * AbstractList routes subList(...).clear() through this method. The whole range is removed in
   * one native call.
   */
  protected void removeRange(int fromIndex, int toIndex)
  {
    modCount += 1;
    doRemoveRange(fromIndex, toIndex);
  }
  
  private void doAdd(int index, DiversionMapping x)
  {
    enginesdkJNI.Diversions_doAdd__SWIG_1(swigCPtr, this, index, DiversionMapping.getCPtr(x), x);
  }
  
  public DiversionMapping get(int index)
  {
    // The returned mapping does not own its record, so deleting it frees nothing. The record stays
    // owned by this list.
    return doGet(index);
  }
  
  public DiversionMapping remove(int index)
  {
    modCount += 1;
    return doRemove(index);
  }
  
  public DiversionMapping set(int index, DiversionMapping e)
  {
    // modCount is left alone because replacing an element does not change the size.
    return doSet(index, e);
  }
  
  public boolean add(DiversionMapping e)
  {
    modCount += 1;
    doAdd(e);
    // Always reports true, as List.add requires for a list that accepted the element.
    return true;
  }
  
  public Diversions(DiversionMapping[] initialElements)
  {
    this();
    // Reserving capacity for the array length first avoids regrowing the vector on each add. A
    // null array throws NullPointerException here.
    reserve(initialElements.length);
    for (DiversionMapping element : initialElements)
    {
      add(element);
    }
  }
  
  public void add(int index, DiversionMapping element)
  {
    modCount += 1;
    doAdd(index, element);
  }
  
  public Diversions(Iterable<DiversionMapping> initialElements)
  {
    this();
    // There is no reserve here, because an Iterable gives no size up front.
    for (DiversionMapping element : initialElements) {
      add(element);
    }
  }
  
  public Diversions()
  {
    this(enginesdkJNI.new_Diversions__SWIG_0(), true);
  }
  
  public Diversions(Diversions other)
  {
    this(enginesdkJNI.new_Diversions__SWIG_1(getCPtr(other), other), true);
  }
  
  public Diversions(int count, DiversionMapping value)
  {
    // Creates a vector holding count copies of value natively.
    this(enginesdkJNI.new_Diversions__SWIG_2(count, DiversionMapping.getCPtr(value), value), true);
  }
  
  private DiversionMapping doGet(int index)
  {
    return new DiversionMapping(enginesdkJNI.Diversions_doGet(swigCPtr, this, index), false);
  }
  
  private DiversionMapping doRemove(int index)
  {
    // The removed record is handed over owned, so it is freed when the returned object is deleted
    // or finalized.
    return new DiversionMapping(enginesdkJNI.Diversions_doRemove(swigCPtr, this, index), true);
  }
  
  private void doRemoveRange(int fromIndex, int toIndex)
  {
    enginesdkJNI.Diversions_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }
  
  private DiversionMapping doSet(int index, DiversionMapping e)
  {
    // Returns the element that was replaced, owned by the caller in the same way as doRemove.
    return new DiversionMapping(enginesdkJNI.Diversions_doSet(swigCPtr, this, index, DiversionMapping.getCPtr(e), e), true);
  }
  
  private int doSize()
  {
    // Native size as int. size() relies on it, so AbstractList iteration and bounds come from
    // here.
    return enginesdkJNI.Diversions_doSize(swigCPtr, this);
  }
  
  protected static long getCPtr(Diversions obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  public long capacity()
  {
    // Allocated slots in the native vector, which may exceed size().
    return enginesdkJNI.Diversions_capacity(swigCPtr, this);
  }
  
  public void clear()
  {
    // Empties the native vector in one call instead of AbstractList's removeRange path.
    enginesdkJNI.Diversions_clear(swigCPtr, this);
  }
  
  protected void finalize()
  {
    delete();
  }
  
  public boolean isEmpty()
  {
    // Answered natively rather than by comparing size() to zero.
    return enginesdkJNI.Diversions_isEmpty(swigCPtr, this);
  }
  
  public void reserve(long n)
  {
    enginesdkJNI.Diversions_reserve(swigCPtr, this, n);
  }
  
  public int size()
  {
    return doSize();
  }
}
