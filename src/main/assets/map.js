// Shared script of the map pages. Each page sets `places` and its title; this script lists the
// places, opens a place's info window and shows the device location that the app hands over
// through its bridge, window.andromomap.
var bridge = window.andromomap;
var activePlace = null;
var locating = false;

function element(tag, text, parent) {
    var e = document.createElement(tag);
    if (text) e.textContent = text;
    if (parent) parent.appendChild(e);
    return e;
}

var list = element('ul', null, document.body);
places.forEach(function (place) {
    var button = element('button', place.name, element('li', null, list));
    button.onclick = function () { openInfoWindow(place); };
});

var infoWindow = element('div', null, document.body);
infoWindow.className = 'info';
infoWindow.hidden = true;
var infoName = element('h2', null, infoWindow);
var infoText = element('p', null, infoWindow);
var navigateButton = element('button', 'Navigate', infoWindow);
var closeButton = element('button', 'Close', infoWindow);

var myLocation = element('p', null, document.body);
var locateButton = element('button', 'My location', myLocation);
var position = element('span', null, myLocation);

function openInfoWindow(place) {
    activePlace = place;
    infoName.textContent = place.name;
    infoText.textContent = place.text + ' (' + place.lat + ', ' + place.lon + ')';
    navigateButton.hidden = !bridge.isNavigationAppAvailable(place.lat, place.lon);
    infoWindow.hidden = false;
}

function closeActiveInfoWindow() {
    activePlace = null;
    infoWindow.hidden = true;
}

function setLocating(on) {
    locating = on;
    locateButton.textContent = on ? 'Stop locating' : 'My location';
}

function showPosition(text) {
    if (bridge.isLocationAvailable())
        position.textContent = text + ' ' + bridge.getLatitude().toFixed(5) + ', ' + bridge.getLongitude().toFixed(5);
    else
        position.textContent = 'Your location is not known yet.';
}

// Called by the app with each fix it takes: moved tells whether the position changed
function refreshCurrentLocationMarker(moved) {
    setLocating(false);
    showPosition(moved ? 'You are at' : 'You are still at');
}

// Called by the app when location access is refused
function hideMyLocation() {
    setLocating(false);
    myLocation.hidden = true;
}

navigateButton.onclick = function () { bridge.navigateToLocation(activePlace.lat, activePlace.lon); };
closeButton.onclick = closeActiveInfoWindow;
locateButton.onclick = function () {
    if (locating) {
        bridge.stopLocationRequest();
        setLocating(false);
        return;
    }
    showPosition('Last known:');
    setLocating(true);
    bridge.refreshCurrentLocation();
};
