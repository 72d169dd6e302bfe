/*
 * Adds paging to BasicEntity. It reads a "pageView" object for the page counters, then passes each
 * element of the array named at construction to the subclass's setModel, one call per element. A
 * reply for the first page triggers reset() before its items are added, so a subclass can gather
 * items across pages and start over on a refresh. nextPage and previousPage give neighbouring page
 * numbers clamped to 0 and totalPage.
 */
package cn.valtafen.entity.basic;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PageModel extends BasicEntity implements Serializable
{
	/**
	 * 首页
	 */
	protected static final int FIRST_PAGE = 0;
	
	private static final long serialVersionUID = 1L;
	
	protected static final String PAGE = "page";
	protected static final String CURRENT_PAGE = "currentPage";
	protected static final String TOTAL_PAGE = "totalPage";
	protected static final String TOTAL_RECORDS = "totalRecords";
	
	protected static final String MAX_RESULTS = "maxResults";
	
	protected static final String ITEMS = "items";
	/**
	 * 时间线
	 */
	protected static final String TIME_LINE = "time";

	/**
	 * 当前页
	 */
	private int currentPage;

	/**
	 * 总页数
	 */
	private int totalPage;

	/**
	 * 每页数量
	 */
	private int maxResults;

	/**
	 * 总数量
	 */
	private int totalRecords;

	/**
	 * 时间线
	 */
	private String timeLine;

	/**
	 * Key of the items array; the no-argument constructor leaves it null.
	 */
	private String itemsName;
	 
	
	public PageModel(){}
	
	public PageModel(String nodeName) 
	{	
		this.itemsName = nodeName;
	}

	@Override
	public void reset()
	{
	}
	
	protected abstract void setModel(String json);

	
	
	/**
	 * Overrides without calling super, so BasicEntity's id is not read for paged replies. Without
	 * "pageView" nothing else, items included, is parsed.
	 */
	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException
	{
		JSONObject page = getJSONObject("pageView");
		if(page == null)
		{	
			return;
		}
	
		if (page.isNull(CURRENT_PAGE))
		{
			this.setCurrentPage(FIRST_PAGE);
		}
		else
		{
			this.setCurrentPage(page.getInt(CURRENT_PAGE));
		}
		
		// Unlike currentPage, these three keys have no default: a missing one throws
		// JSONException, which ends parsing before any items are added.
		this.setMaxResults(page.getInt(MAX_RESULTS));
		this.setTotalRecords(page.getInt(TOTAL_RECORDS));
		this.setTotalPage(page.getInt(TOTAL_PAGE));
		

		// Runs after the counters are set, so reset() can see them, and before setModel adds this
		// page's items.
		if (this.getCurrentPage() == FIRST_PAGE)
		{
			reset();
		}
		
		JSONArray items = getJSONArray(itemsName);
		if(items != null)
		{	
			int count = items.length();
			for(int i = 0; i < count; i ++)
			{
				// getString turns an object element into its JSON text, so setModel gets each item
				// as a string to parse itself.
				setModel(items.getString(i));
			}
		}
	}
	

	public int getCurrentPage()
	{
		return currentPage;
	}

	public void setCurrentPage(int currentPage)
	{
		this.currentPage = currentPage;
	}

	public int getTotalPage()
	{
		return totalPage;
	}
	

	public void setTotalPage(int totalPage)
	{
		this.totalPage = totalPage;
	}

	public int getTotalRecords()
	{
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords)
	{
		this.totalRecords = totalRecords;
	}

	public int getMaxResults()
	{
		return maxResults;
	}

	public void setMaxResults(int maxResults)
	{
		this.maxResults = maxResults;
	}

	public String getTimeLine()
	{
		return timeLine;
	}

	public void setTimeLine(String timeLine)
	{
		this.timeLine = timeLine;
	}
	
	public int nextPage()
	{
		int nextPage = currentPage + 1;
		// Pages start at 0 but the upper clamp is totalPage, e.g. currentPage 2 with totalPage 3
		// gives 3, and 3 stays 3.
		return nextPage > totalPage ? totalPage : nextPage;
	}

	public int previousPage()
	{
		int previousPage = currentPage - 1;
		// Clamped to the first page, e.g. current 0 gives 0.
		return previousPage < FIRST_PAGE ? FIRST_PAGE : previousPage;
	}
	
	public int getFirstIndex()
	{
		return FIRST_PAGE;
	}
	
	public int getLastIndex()
	{
		return totalPage;
	}

}
