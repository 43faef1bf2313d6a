/*
 * Shared by the four map pages. It draws the page's places by their coordinates (no tiles, no
 * library, nothing fetched) and talks to the screen only through the bridge "andromomap".
 * The screen calls closeActiveInfoWindow(), hideMyLocation() and refreshCurrentLocationMarker(reset).
 */
var places = [];
var start = null;     // the map's start location; the view is drawn around it
var me = null;        // where the my-location marker stands, or null while it is hidden
var openPlace = null; // the place whose info window is open
var waiting = false;  // a location request waits for its answer

function showMap(list) {
	places = list;
	document.getElementById("myLocation").onclick = onMyLocationClick;
	document.getElementById("map").onclick = function (event) {
		if (event.target.id === "map") {
			closeActiveInfoWindow();
		}
	};
	if (andromomap.isLocationAvailable()) {
		refreshCurrentLocationMarker(false);
	} else {
		draw();
	}
}

function closeActiveInfoWindow() {
	openPlace = null;
	draw();
}

function hideMyLocation() {
	me = null;
	setWaiting(false);
	draw();
}

function refreshCurrentLocationMarker(reset) {
	setWaiting(false);
	if (andromomap.isLocationAvailable()) {
		me = {lat: andromomap.getLatitude(), lng: andromomap.getLongitude()};
		if (reset) {
			start = me;
		}
	}
	draw();
}

function onMyLocationClick() {
	if (waiting) {
		setWaiting(false);
		andromomap.stopLocationRequest();
	} else {
		setWaiting(true);
		andromomap.refreshCurrentLocation();
	}
}

function setWaiting(value) {
	waiting = value;
	document.getElementById("myLocation").textContent = waiting ? "Stop" : "My location";
}

// The view: centred on the start location (else on the places), wide enough for every marker.
function view() {
	var points = me ? places.concat([me]) : places;
	var lats = points.map(function (p) { return p.lat; });
	var lngs = points.map(function (p) { return p.lng; });
	var center = start || {
		lat: (Math.min.apply(null, lats) + Math.max.apply(null, lats)) / 2,
		lng: (Math.min.apply(null, lngs) + Math.max.apply(null, lngs)) / 2
	};
	var span = 0.01;
	points.forEach(function (p) {
		span = Math.max(span, Math.abs(p.lat - center.lat), Math.abs(p.lng - center.lng));
	});
	return {center: center, span: span * 1.4};
}

function place(element, point, v) {
	element.style.left = (50 + 50 * (point.lng - v.center.lng) / v.span) + "%";
	element.style.top = (50 - 50 * (point.lat - v.center.lat) / v.span) + "%";
	document.getElementById("map").appendChild(element);
}

function draw() {
	var map = document.getElementById("map");
	var v = view();
	map.innerHTML = "";
	places.forEach(function (p) {
		var marker = document.createElement("button");
		marker.className = p === openPlace ? "marker place open" : "marker place";
		marker.title = p.name;
		marker.onclick = function () {
			openPlace = p;
			draw();
		};
		place(marker, p, v);
		var label = document.createElement("span");
		label.className = "label";
		label.textContent = p.name;
		place(label, p, v);
	});
	if (me) {
		var mine = document.createElement("div");
		mine.className = "marker me";
		mine.title = "My location";
		place(mine, me, v);
	}
	if (openPlace) {
		var info = document.createElement("div");
		info.className = "info";
		var name = document.createElement("div");
		name.textContent = openPlace.name;
		info.appendChild(name);
		if (andromomap.isNavigationAppAvailable(openPlace.lat, openPlace.lng)) {
			var target = openPlace;
			var navigate = document.createElement("button");
			navigate.textContent = "Navigate";
			navigate.onclick = function () {
				andromomap.navigateToLocation(target.lat, target.lng);
			};
			info.appendChild(navigate);
		}
		place(info, openPlace, v);
	}
}
