/*
 * Lets the user pick a start and an end point of interest and asks the server for a route between
 * them. Typing in either editor filters a shared list of names through PoiAdapter, while tapping a
 * recommendation row or one of up to three saved history rows picks a point directly; startFocus
 * decides which side each pick fills. Each pick runs poiSelected, which closes the editors and,
 * after a start pick, opens the end editor. The search button needs an end and falls back to the
 * device location for the start. On success it saves the end into search history and hands the
 * route to NavigateFragment through NavigationHandler.
 */
package com.zalmefen.tuaround

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar
import com.zalmefen.tuaround.data.ApiHandler
import com.zalmefen.tuaround.data.NavigationHandler
import com.zalmefen.tuaround.data.UsageHandler
import kotlinx.android.synthetic.main.fragment_search.*
import kotlinx.android.synthetic.main.item_search.view.*
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class SearchFragment : Fragment() {
    /**
     * Chosen start and end points, each a POI JSON object whose name holds th and en strings and
     * whose location holds latitude and longitude; null until picked.
     */
    private var start: JSONObject? = null
    private var end: JSONObject? = null
    /**
     * True while the start editor was opened last. Every pick from the lists goes to start when
     * true and to end otherwise, so picks go to end until starttxt is tapped.
     */
    private var startFocus = false
    /**
     * POI objects from the server. They belong to the fragment, not its view, so they are fetched
     * once and reused when the view is rebuilt.
     */
    private var poiLists = JSONArray()
    /**
     * Two names per POI, Thai then English, in poiLists order; three POIs give six names.
     * PoiAdapter filters these and maps a tapped name back to its POI.
     */
    val poiListNames = ArrayList<String>()
    /**
     * Objects behind the recommendation and history rows; index i belongs to the click listener of
     * row i.
     */
    private val recLists = ArrayList<JSONObject>()
    private val hisLists = ArrayList<JSONObject>()

    /**
     * Shows the Up arrow; the host activity must be MainActivity or the cast throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (requireActivity() as MainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Sets the toolbar title on the host MainActivity before inflating the layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (requireActivity() as MainActivity).findViewById<TextView>(R.id.toolbar_title).setText(R.string.where_you_go)
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each editor gets its own adapter, and both start out on the same poiListNames list
        // object, so names loaded later are seen by both.
        startrecycler.adapter = PoiAdapter()
        endrecycler.adapter = PoiAdapter()

        // Only the text is cleared, not start; searchDirection ignores start while starttxt is
        // empty and uses the current location instead.
        startclearbn.setOnClickListener {
            startet.setText("")
            starttxt.setText("")
        }
        // Opens the start editor with the shown text and the caret at its end, and hides the end
        // side so only one list is visible at a time.
        starttxt.setOnClickListener {
            startet.setText(starttxt.text)
            startet.setSelection(starttxt.text.length)
            startet.setVisibility(View.VISIBLE)
            startet.requestFocus()
            startFocus = true
            endet.setVisibility(View.GONE)
            endrecycler.setVisibility(View.GONE)
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Shows the keyboard for the editor that just took focus, also when it is already up.
            imm.showSoftInput(startet, InputMethodManager.SHOW_IMPLICIT)
        }
        startet.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                println(">> beforeTextChanged: --"+startet.text+"--")
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                println(">> onTextChanged: --"+startet.text+"--")
            }

            // Empty text hides the list and the clear button; otherwise the adapter filters
            // asynchronously and the list shows its results once they are published. Setting the
            // text from code, as the click listener above does, also runs this.
            override fun afterTextChanged(s: Editable) {
                if (startet.text.length > 0) {
                    val adapter = startrecycler.adapter
                    if (adapter != null) {
                        (adapter as PoiAdapter).filter.filter(startet.text)
                    }
                    startrecycler.setVisibility(View.VISIBLE)
                    startclearbn.setVisibility(View.VISIBLE)
                }
                else {
                    startrecycler.setVisibility(View.GONE)
                    startclearbn.setVisibility(View.GONE)
                }
                println(">> afterTextChanged: --"+startet.text+"--")
            }
        })

        // Clears the chosen end too, since searchbn asks for a destination only while end is null.
        endclearbn.setOnClickListener {
            endet.setText("")
            endtxt.setText("")
            end = null
        }
        // Mirrors the start side; clearing startFocus sends later picks to end.
        endtxt.setOnClickListener {
            endet.setText(endtxt.text)
            endet.setSelection(endtxt.text.length)
            endet.setVisibility(View.VISIBLE)
            endet.requestFocus()
            startFocus = false
            startet.setVisibility(View.GONE)
            startrecycler.setVisibility(View.GONE)

            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(endet, InputMethodManager.SHOW_IMPLICIT)
        }
        endet.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                println(">> beforeTextChanged: --"+startet.text+"--")
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                println(">> onTextChanged: --"+startet.text+"--")
            }

            // Same rule as the start editor, driving the end list and its clear button.
            override fun afterTextChanged(s: Editable) {
                if (endet.text.length > 0) {
                    val adapter = endrecycler.adapter
                    if (adapter != null) {
                        (adapter as PoiAdapter).filter.filter(endet.text)
                    }
                    endrecycler.setVisibility(View.VISIBLE)
                    endclearbn.setVisibility(View.VISIBLE)
                }
                else {
                    endrecycler.setVisibility(View.GONE)
                    endclearbn.setVisibility(View.GONE)
                }
                println(">> afterTextChanged: --"+startet.text+"--")
            }
        })

        // The row is only visible when recLists holds its entry, as set in getPoiRecommend; the
        // pick goes to the side whose editor was opened last.
        rec0txt.setOnClickListener {
            if (startFocus) {
                starttxt.text = rec0txt.text
                start = recLists.get(0)
            } else {
                endtxt.text = rec0txt.text
                end = recLists.get(0)
            }
            poiSelected()
        }
        rec1txt.setOnClickListener {
            if (startFocus) {
                starttxt.text = rec1txt.text
                start = recLists.get(1)
            } else {
                endtxt.text = rec1txt.text
                end = recLists.get(1)
            }
            poiSelected()
        }
        rec2txt.setOnClickListener {
            if (startFocus) {
                starttxt.text = rec2txt.text
                start = recLists.get(2)
            } else {
                endtxt.text = rec2txt.text
                end = recLists.get(2)
            }
            poiSelected()
        }


        // History rows work like the recommendation rows, reading their objects from hisLists.
        history0txt.setOnClickListener {
            if (startFocus) {
                starttxt.text = history0txt.text
                start = hisLists.get(0)
            } else {
                endtxt.text = history0txt.text
                end = hisLists.get(0)
            }
            poiSelected()
        }
        history1txt.setOnClickListener {
            if (startFocus) {
                starttxt.text = history1txt.text
                start = hisLists.get(1)
            } else {
                endtxt.text = history1txt.text
                end = hisLists.get(1)
            }
            poiSelected()
        }
        history2txt.setOnClickListener {
            if (startFocus) {
                starttxt.text = history2txt.text
                start = hisLists.get(2)
            } else {
                endtxt.text = history2txt.text
                end = hisLists.get(2)
            }
            poiSelected()
        }

        // A route needs a chosen end; a missing start is filled with the current location in
        // searchDirection.
        searchbn.setOnClickListener {
            if (end != null) {
                searchDirection()
            }
            else {
                Constant.alert(requireActivity(), R.string.alert_select_search_poi, Snackbar.LENGTH_LONG)
            }
        }

        // The POI list survives view rebuilds, so it is only requested while empty;
        // recommendations and history are reloaded for each new view.
        if (poiLists.length() == 0) {
            getPoiLocation()
        }
        getPoiRecommend()
        getPoiHistory()
    }

    /**
     * Closes both editors, both lists and both clear buttons and hides the keyboard after a pick.
     * After a start pick with no end shown yet, it opens the end editor through endtxt's click
     * listener, which also sets startFocus to false.
     */
    private fun poiSelected() {
        startet.setVisibility(View.GONE)
        endet.setVisibility(View.GONE)
        startrecycler.setVisibility(View.GONE)
        endrecycler.setVisibility(View.GONE)
        startclearbn.setVisibility(View.GONE)
        endclearbn.setVisibility(View.GONE)

        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)


        if (startFocus == true) {
            if (endtxt.text.length == 0) {
                endtxt.performClick()
            }
        }
    }

    /**
     * Loads all POIs and fills poiListNames with each one's Thai and English name. Only a reply
     * whose success flag is true changes anything; a failed request shows a connection alert while
     * the fragment is attached to an activity.
     */
    private fun getPoiLocation() {
        ApiHandler.shared.poiLocation(object: ApiHandler.ApiHandlerListener {
            override fun onSuccess(name: ApiHandler.Name, json: JSONObject) {
                if (json.getBoolean("success") == true) {
                    poiLists = json.getJSONArray("data")
                    val length = poiLists.length()
                    // Names are appended, not replaced; this runs only when poiLists was empty at
                    // the request.
                    for (i in 0 until length) {
                        val obj = poiLists.getJSONObject(i).getJSONObject("name")
                        poiListNames.add(obj.getString("th"))
                        poiListNames.add(obj.getString("en"))
                    }
                    // The list is gone when the screen was left before this reply; the names stay
                    // for the next view.
                    val adapter = startrecycler?.adapter
                    adapter?.notifyDataSetChanged()
                }
            }
            override fun onFailure(name: ApiHandler.Name, url: String, params: JSONObject?, e: VolleyError) {
                activity?.let { Constant.alertConnectionFail(it) }
            }
        })
    }

    /**
     * Fetches recommended POIs and shows up to three of them by Thai name. A failed request is
     * ignored and the rows keep their current state.
     */
    private fun getPoiRecommend() {
        ApiHandler.shared.poiRecommend(object:ApiHandler.ApiHandlerListener {
            override fun onSuccess(name: ApiHandler.Name, json: JSONObject) {
                // Nothing is shown when the view is gone because the screen was left before this
                // reply; the next view asks again.
                if (json.getBoolean("success") == true && view != null) {
                    val data = json.getJSONArray("data")
                    // Up to three recommendations are shown. Each shown row i maps to recLists[i]
                    // through its click listener, and rows without data are hidden. A new view asks
                    // again, so the rows of an earlier reply are dropped first.
                    recLists.clear()
                    // recommendlayout follows the first row, so a reply with no data hides the
                    // whole block.
                    if (data.length() > 0) {
                        recommendlayout.visibility = View.VISIBLE
                        val obj = data.getJSONObject(0)
                        recLists.add(obj)
                        val str = obj.getJSONObject("name").getString("th")
                        rec0txt.text = str
                        rec0txt.visibility = View.VISIBLE
                    }
                    else {
                        recommendlayout.visibility = View.GONE
                        rec0txt.visibility = View.GONE
                    }
                    if (data.length() > 1) {
                        val obj = data.getJSONObject(1)
                        recLists.add(obj)
                        val str = obj.getJSONObject("name").getString("th")
                        rec1txt.text = str
                        rec1txt.visibility = View.VISIBLE
                    }
                    else {
                        rec1txt.visibility = View.GONE
                    }
                    if (data.length() > 2) {
                        val obj = data.getJSONObject(2)
                        recLists.add(obj)
                        val str = obj.getJSONObject("name").getString("th")
                        rec2txt.text = str
                        rec2txt.visibility = View.VISIBLE
                    }
                    else {
                        rec2txt.visibility = View.GONE
                    }
                }
            }
            override fun onFailure(name: ApiHandler.Name, url: String, params: JSONObject?, e: VolleyError) {
            }
        })
    }

    /**
     * Reads the stored search history and shows up to three entries by Thai name, in the same way
     * as getPoiRecommend but synchronously from UsageHandler.
     */
    private fun getPoiHistory() {
        val data = UsageHandler.shared.getHistorySearch()
        if (data.length() > 0) {
            historylayout.visibility = View.VISIBLE
            val obj = data.getJSONObject(0)
            hisLists.add(obj)
            val str = obj.getJSONObject("name").getString("th")
            history0txt.text = str
            history0txt.visibility = View.VISIBLE
        }
        else {
            historylayout.visibility = View.GONE
            history0txt.visibility = View.GONE
        }
        if (data.length() > 1) {
            val obj = data.getJSONObject(1)
            hisLists.add(obj)
            val str = obj.getJSONObject("name").getString("th")
            history1txt.text = str
            history1txt.visibility = View.VISIBLE
        }
        else {
            history1txt.visibility = View.GONE
        }
        if (data.length() > 2) {
            val obj = data.getJSONObject(2)
            hisLists.add(obj)
            val str = obj.getJSONObject("name").getString("th")
            history2txt.text = str
            history2txt.visibility = View.VISIBLE
        }
        else {
            history2txt.visibility = View.GONE
        }
    }

    /**
     * Moves end to the front of the stored history, keeping at most three entries without
     * repeating it. Two entries count as the same only when latitude and longitude are exactly
     * equal. With history [A, B, C] and end equal to B the result is [end, A, C]; with end equal
     * to A nothing changes. Needs end to be non-null.
     */
    private fun updatePoiHistory() {
        val data = UsageHandler.shared.getHistorySearch()
        if (data.length() == 3) {
            val obj1 = data.getJSONObject(0)
            val obj2 = data.getJSONObject(1)
            val loc1 = obj1.getJSONObject("location")
            val loc0 = end!!.getJSONObject("location")
            // When end differs from the newest entry, A shifts to slot 1, and B takes slot 2
            // unless it equals end, in which case C stays there.
            if (loc0.getDouble("latitude") != loc1.getDouble("latitude") || loc0.getDouble("longitude") != loc1.getDouble("longitude")) {
                data.put(0, end)
                data.put(1, obj1)
                val loc2 = obj2.getJSONObject("location")
                if (loc0.getDouble("latitude") != loc2.getDouble("latitude") || loc0.getDouble("longitude") != loc2.getDouble("longitude")) {
                data.put(2, obj2)
                }
            }
        }
        else if (data.length() == 2) {
            val obj1 = data.getJSONObject(0)
            val obj2 = data.getJSONObject(1)
            val loc1 = obj1.getJSONObject("location")
            val loc0 = end!!.getJSONObject("location")
            // [A, B] becomes [end, A, B], or [end, A] when B equals end.
            if (loc0.getDouble("latitude") != loc1.getDouble("latitude") || loc0.getDouble("longitude") != loc1.getDouble("longitude")) {
                data.put(0, end)
                data.put(1, obj1)
                val loc2 = obj2.getJSONObject("location")
                if (loc0.getDouble("latitude") != loc2.getDouble("latitude") || loc0.getDouble("longitude") != loc2.getDouble("longitude")) {
                    data.put(obj2)
                }
            }
        }
        else if (data.length() == 1) {
            val obj1 = data.getJSONObject(0)
            val loc1 = obj1.getJSONObject("location")
            val loc0 = end!!.getJSONObject("location")
            // [A] becomes [end, A] unless A already equals end.
            if (loc0.getDouble("latitude") != loc1.getDouble("latitude") || loc0.getDouble("longitude") != loc1.getDouble("longitude")) {
                data.put(0, end)
                data.put(obj1)
            }
        }
        else {
            // An empty history, or any length not handled above, gets end appended.
            data.put(end)
        }
        // The stored list and hisLists are replaced together, so history row clicks read the new
        // order.
        UsageHandler.shared.setHistorySearch(data)
        hisLists.clear()
        val length = data.length()
        for (i in 0 until length) {
            hisLists.add(data.getJSONObject(i))
        }
    }

    /**
     * Resolves both ends to coordinates and requests a route. The start comes from start only
     * while it is set and starttxt still shows text; otherwise from MainActivity's current
     * location, and with no location it alerts and sends nothing. Needs end to be non-null, which
     * the search button checks.
     */
    private fun searchDirection() {
        var startSearch: LatLng
        if (start != null && starttxt.text.length != 0) {
            val loc = start!!.getJSONObject("location")
            startSearch = LatLng(loc.getDouble("latitude"), loc.getDouble("longitude"))
        }
        else {
            val current = (requireActivity() as MainActivity).getCurrentLocation()
            if (current == null) {
                Constant.alert(requireActivity(), R.string.alert_cannot_get_current_location, Snackbar.LENGTH_LONG)
                return
            }
            else {
                startSearch = LatLng(current.latitude, current.longitude)
            }
        }

        val loc = end!!.getJSONObject("location")
        val endSearch = LatLng(loc.getDouble("latitude"), loc.getDouble("longitude"))

        ApiHandler.shared.poiSearch(startSearch, endSearch, object: ApiHandler.ApiHandlerListener {
            override fun onSuccess(name: ApiHandler.Name, json: JSONObject) {
                // History is updated only once the server accepts the route; a rejection shows the
                // server's message instead.
                if (json.getBoolean("success") == true) {
                    updatePoiHistory()

                    val data = json.getJSONObject("data")
                    // Coordinates in the fixed order start latitude, start longitude, end
                    // latitude, end longitude.
                    val poi = JSONArray()
                    poi.put(startSearch.latitude)
                    poi.put(startSearch.longitude)
                    poi.put(endSearch.latitude)
                    poi.put(endSearch.longitude)

                    // The id of the last entry in the route's stops array.
                    val poiId = data.getJSONArray("stops").getJSONObject(data.getJSONArray("stops").length()-1).getString("id")

                    // NavigateFragment reads the route from these shared NavigationHandler fields,
                    // so they are set before it is pushed.
                    NavigationHandler.navData = data
                    NavigationHandler.poiData = poi
                    NavigationHandler.poiId = poiId

                    val fragment = NavigateFragment()
                    (requireActivity() as MainActivity).pushFragment(fragment, "navigate")
                    NavigationHandler.fromSearch = true
                    NavigationHandler.isNavigate = false
                }
                else {
                    Constant.alert(requireActivity(), json.getString("message"))
                }
            }

            override fun onFailure(name: ApiHandler.Name, url: String, params: JSONObject?, e: VolleyError) {
                Constant.alertConnectionFail(requireActivity())
            }
        }, requireActivity())
    }

    /**
     * Lists POI names that contain the typed text with the match in red, and turns a tapped name
     * into a start or end pick. itemListFiltered starts as the same list object as poiListNames
     * and is replaced by each published filter result.
     */
    inner class PoiAdapter(): RecyclerView.Adapter<PoiAdapter.PoiHolder>(), Filterable {
        /**
         * Latest query, trimmed and lowercased; empty means names are shown without highlighting.
         */
        var filterString = ""
        /**
         * Length of the latest query, compared with each result's count in publishResults.
         */
        var filteringCount = 0
        var itemListFiltered = poiListNames

        inner class PoiHolder(view: View) : RecyclerView.ViewHolder(view) {
            val titletxt = view.titletxt
            init {
                view.setOnClickListener {
                    // NO_POSITION means the holder has no adapter position, for example while its
                    // item is being removed.
                    val pos = adapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        // Finds the first POI whose Thai or English name equals the tapped text,
                        // so a name shared by several POIs resolves to the earliest one.
                        val txt = itemListFiltered.get(pos)
                        val length = poiLists.length()
                        for (i in 0 until length) {
                            val poi = poiLists.getJSONObject(i)
                            val th = poi.getJSONObject("name").getString("th")
                            val en = poi.getJSONObject("name").getString("en")
                            if (th == txt || en == txt) {
                                if (startFocus == true) {
                                    start = poi
                                    starttxt.setText(txt)
                                } else {
                                    end = poi
                                    endtxt.setText(txt)
                                }
                                poiSelected()
                                break
                            }
                        }
                    }
                }
            }
        }
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): PoiHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_search, parent, false)
            return PoiHolder(itemView)
        }
        /**
         * Any error, such as a position past the end of the list, is printed and leaves the row
         * showing what it showed before.
         */
        override fun onBindViewHolder(holder: PoiHolder, position: Int) {
            try {
                val txt = itemListFiltered[position]

                if (filterString.length == 0) {
                    holder.titletxt.text = txt
                }
                else {
                    // filterString is already trimmed and lowercased, so the item is lowercased
                    // before searching. Example: "Central Park" with query "park" gives matchStart
                    // 8 and matchEnd 12.
                    val matchStart = txt.lowercase(Locale.getDefault()).indexOf(filterString)
                    val matchEnd = matchStart + filterString.length

                    val spannable = Spannable.Factory.getInstance().newSpannable(txt)
                    // Only matchStart decides here; -1 means the lowercased item does not contain
                    // the query, and the name is shown without a span.
                    if (matchStart != -1 && matchEnd != -1) {
                        spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(),R.color.red)), matchStart, matchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    holder.titletxt.setText(spannable.trim(), TextView.BufferType.SPANNABLE)
                }

            }
            catch (e: Exception) {
                println("Product List: Error ${e.message}")
            }
        }
        override fun getItemCount(): Int {
            return itemListFiltered.size
        }
        /**
         * Filter runs performFiltering on a worker thread and publishResults on the main thread,
         * so itemListFiltered only changes on the main thread.
         */
        override fun getFilter(): Filter {
            return object : Filter() {
                override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
                    filterString = constraint.toString().trim().lowercase()
                    val filterResults = FilterResults()

                    val filterList: ArrayList<String>
                    // A blank query, such as only spaces, selects the poiListNames list object
                    // itself rather than a copy.
                    if (filterString.length == 0) {
                        filteringCount = 0
                        filterResults.count = 0
                        filterList = poiListNames
                    }
                    else {
                        filteringCount = filterString.length
                        filterResults.count = filterString.length
                        filterList = ArrayList()
                        // Case-insensitive substring match over every name.
                        for (i in 0..poiListNames.size - 1) {
                            val item = poiListNames[i]
                            if (item.lowercase().contains(filterString)) {
                                filterList.add(item)
                            }
                        }
                    }
                    // With an empty query every indexOf gives 0, so the sort keeps the existing
                    // order.
                    filterResults.values = sortFilterList(filterList, filterString.lowercase())
                    return filterResults
                }
                override fun publishResults(
                    constraint: CharSequence,
                    filterResults: Filter.FilterResults
                ) {
                    // count carries the query length, so results of an outdated query are dropped
                    if ((filterResults.values != null) && (filterResults.count == filteringCount)) {
                        @Suppress("UNCHECKED_CAST")
                        itemListFiltered = filterResults.values as ArrayList<String>
                        println("countFilter: ${itemListFiltered.size}")
                        notifyDataSetChanged()
                    }
                }
            }
        }
        /**
         * Sorts in place by where the query first occurs, earliest first. With query park, Park
         * Hotel at 0 comes before Central Park at 8. Every item passed in contains the query, or
         * the query is empty, so no index is -1.
         */
        fun sortFilterList(
            itemList: ArrayList<String>,
            query: String
        ): ArrayList<String> {
            itemList.sortWith(Comparator<String> { o1, o2 ->
                o1.lowercase().indexOf(query) - o2.lowercase().indexOf(query)
            })
            return itemList
        }
    }
}
