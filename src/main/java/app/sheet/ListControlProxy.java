/*
 * Wraps a ComboShape.Model together with a short control type. Item text, item count, selection,
 * sizing and recalc are all forwarded to the model's super-prefixed methods, so the proxy holds no
 * list state of its own. Copying runs through sharedNewInstance and then sharedCopy, which fills
 * in the type and the model.
 */
package app.sheet;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class ListControlProxy extends DstCopyable 
{
	private short m_eType;
	private ComboShape.Model m_model;

	/**
	 * Leaves m_eType and m_model unset; sharedCopy must run before any forwarding method is
	 * called.
	 */
	protected ListControlProxy(ListControlProxy source, CopyContext copyContext)
	{
		super(source, copyContext);
	}

	protected ListControlProxy(ComboShape.Model model,short eType)
	{
		setModel(model);
		m_eType = eType;
	}

	protected ListControlProxy(ComboShape.Model model)
	{
		// A proxy built from only a model gets control type 0.
		this(model,(short) 0);
	}

	// ***************************************************************************
	// simple rawCopy
	// ***************************************************************************
	@Override
	public ResettableCopyable sharedNewInstance(CopyContext copyContext)
	{
		return new ListControlProxy(this,copyContext);
	}

	@Override
	public void sharedCopy(ValueComparable source, CopyContext copyContext)
	{
		final ListControlProxy that = (ListControlProxy) source;
		m_eType = that.m_eType;
		super.sharedCopy(source, copyContext);
		// Looks up the model's counterpart through copyContext, so the copy refers to the
		// destination model and not the source's model.
		m_model = (ComboShape.Model) CopyUtil.getDstCopy(that.m_model,copyContext);
	}

	protected ComboShape.Model getModel()
	{
		return m_model;
	}

	protected void setModel(ComboShape.Model model)
	{
		m_model = model;
	}

	/**
	 * This and each following forwarder dereferences m_model, so a model must be set first.
	 */
	protected MutableText getItemText(int index,boolean bShort)
	{
		return m_model.superGetItemText(index,bShort);
	}

	protected int getMaxLines()
	{
		return m_model.superGetMaxLines();
	}

	protected int getMinWidth()
	{
		return m_model.superGetMinWidth();
	}

	protected int getNumItems()
	{
		return m_model.superGetNumItems();
	}

	protected int getSelection()
	{
		return m_model.superGetSelection();
	}

	protected short getType()
	{
		return m_eType;
	}

	public void setType(short eControlType)
	{
		m_eType = eControlType;
	}

	protected void recalc()
	{
		m_model.superRecalc();
	}

	protected void setSelection(int index, boolean bToggle)
	{
		m_model.superSetSelection(index,bToggle);
	}
}
