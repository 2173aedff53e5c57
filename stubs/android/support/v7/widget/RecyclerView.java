/*
 * Stand-in for the support library's RecyclerView, which no registry here serves: a plain
 * ViewGroup that holds an adapter and lays out nothing itself.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup
{

	public abstract static class Adapter
	{
	}

	private Adapter adapter;

	public RecyclerView(Context context)
	{
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setAdapter(Adapter adapter)
	{
		this.adapter = adapter;
	}

	public Adapter getAdapter()
	{
		return adapter;
	}

	public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews)
	{
		if (removeAndRecycleExistingViews)
		{
			removeAllViews();
		}
		this.adapter = adapter;
	}

	/**
	 * This positions nothing, whereas RecyclerView hands layout to its layout manager.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
	}

}
