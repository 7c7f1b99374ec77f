#!/usr/bin/env python3
"""Stand-in for the transit servers the app names, which can't be had here.

One HTTP server on 127.0.0.1:80 answers, from the sample GTFS feed in stubs/feed/ and the settings
in stubs/settings.json (overlaid by target/stub-settings.json when that file exists; both are read
on every request):
  /sql/pvta-gtfs.zip        the schedule: sql/pvta-gtfs.sqlite built from the feed, zipped
  /index.php                controller=GetSystemInformationAndroid: the app's version and sdk
  /website/backend.php      api=currentSponsorship: the sponsorship; api=sponsorImp: impressions
  /vehicles/track.php       stopid=ID: the stop's departures for the next hour (XML)
                            routeid=ID: the route's buses under way, at their last passed stop
stubs/hosts maps the servers' names to 127.0.0.1 (java -Djdk.net.hosts.file=stubs/hosts).
Usage: python3 stubs/server.py [port]
"""
import csv, io, json, os, sqlite3, sys, tempfile, threading, zipfile
from datetime import date, datetime, timedelta
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from xml.sax.saxutils import escape
from zoneinfo import ZoneInfo

HERE = os.path.dirname(os.path.abspath(__file__))
FEED = os.path.join(HERE, 'feed')
SETTINGS = [os.path.join(HERE, 'settings.json'), os.path.join(HERE, '..', 'target', 'stub-settings.json')]
ZONE = ZoneInfo('America/New_York')
TABLES = ['stops', 'routes', 'trips', 'stop_times', 'shapes', 'calendar', 'calendar_dates']
DAYS = ['monday', 'tuesday', 'wednesday', 'thursday', 'friday', 'saturday', 'sunday']
impressions = {}
lock = threading.Lock()
zip_cache = {}


def settings():
    result = {}
    for path in SETTINGS:
        if os.path.exists(path):
            with open(path) as f:
                result.update(json.load(f))
    return result


def read(table):
    with open(os.path.join(FEED, table + '.txt'), newline='') as f:
        return list(csv.DictReader(f))


def dashed(gtfs_date):
    return '%s-%s-%s' % (gtfs_date[0:4], gtfs_date[4:6], gtfs_date[6:8])


def feed_mtime():
    return max(os.path.getmtime(os.path.join(FEED, t + '.txt')) for t in TABLES)


def schedule_zip():
    """The feed as the SQLite file the app queries, zipped as sql/pvta-gtfs.sqlite."""
    mtime = feed_mtime()
    with lock:
        if zip_cache.get('mtime') != mtime:
            with tempfile.TemporaryDirectory() as tmp:
                path = os.path.join(tmp, 'gtfs.sqlite')
                db = sqlite3.connect(path)
                for table in TABLES:
                    rows = read(table)
                    columns = list(rows[0].keys())
                    db.execute('CREATE TABLE %s (%s)' % (table, ', '.join(columns)))
                    for row in rows:
                        # Dates are stored as YYYY-MM-DD text and whole numbers as integers: the
                        # app compares the first as text and the second with number literals.
                        values = [dashed(row[c]) if c in ('start_date', 'end_date', 'date')
                                  else int(row[c]) if row[c].lstrip('-').isdigit() else row[c]
                                  for c in columns]
                        db.execute('INSERT INTO %s VALUES (%s)' % (table, ','.join('?' * len(columns))), values)
                db.commit()
                db.close()
                buffer = io.BytesIO()
                with zipfile.ZipFile(buffer, 'w', zipfile.ZIP_DEFLATED) as z:
                    z.write(path, 'sql/pvta-gtfs.sqlite')
            zip_cache.update(mtime=mtime, data=buffer.getvalue())
        return zip_cache['mtime'], zip_cache['data']


def services_on(day):
    """GTFS rules: calendar weekday and range, less the dates removed, plus the dates added."""
    key, ymd = DAYS[day.weekday()], day.strftime('%Y%m%d')
    active = {c['service_id'] for c in read('calendar')
              if c[key] == '1' and c['start_date'] <= ymd <= c['end_date']}
    for exception in read('calendar_dates'):
        if exception['date'] == ymd:
            (active.add if exception['exception_type'] == '1' else active.discard)(exception['service_id'])
    return active


def at(day, gtfs_time):
    h, m, s = (int(x) for x in gtfs_time.split(':'))
    return datetime(day.year, day.month, day.day) + timedelta(hours=h, minutes=m, seconds=s)


def stamp(moment):
    return moment.strftime('%Y-%m-%d %H:%M:%S')


def now_local():
    return datetime.now(ZONE).replace(tzinfo=None, microsecond=0)


def xml(root, item, records):
    parts = ['<%s>' % root]
    for record in records:
        parts.append('<%s>%s</%s>' % (item, ''.join('<%s>%s</%s>' % (k, escape(str(v)), k)
                                                      for k, v in record.items()), item))
    parts.append('</%s>' % root)
    return '<?xml version="1.0" encoding="UTF-8"?>' + ''.join(parts)


def departures(stop_id):
    now = now_local()
    today = now.date()
    routes = {r['route_id']: r for r in read('routes')}
    deviations = settings().get('routeDeviations', {})
    trips = {t['trip_id']: t for t in read('trips') if t['service_id'] in services_on(today)}
    result = []
    for st in read('stop_times'):
        trip = trips.get(st['trip_id'])
        if trip is None or st['stop_id'] != stop_id:
            continue
        sdt = at(today, st['departure_time'])
        if now <= sdt <= now + timedelta(hours=1):
            route = routes[trip['route_id']]
            deviation = int(deviations.get(trip['route_id'], 0))
            result.append((sdt, {
                'routeid': trip['route_id'], 'routename': route['route_long_name'],
                'vehiclesign': route['route_short_name'] + ' ' + trip['trip_headsign'],
                'runid': trip['block_id'], 'direction': 'O' if trip['direction_id'] == '0' else 'I',
                'sdt': stamp(sdt), 'edt': stamp(sdt + timedelta(minutes=deviation)),
                'deviation': deviation}))
    return xml('departures', 'departure', [r for _, r in sorted(result, key=lambda x: x[0])])


def vehicles(route_id):
    now = now_local()
    stops = {s['stop_id']: s for s in read('stops')}
    route = {r['route_id']: r for r in read('routes')}.get(route_id)
    times = {}
    for st in read('stop_times'):
        times.setdefault(st['trip_id'], []).append(st)
    result = []
    for day in (now.date() - timedelta(days=1), now.date()):
        active = services_on(day)
        for trip in read('trips'):
            if trip['route_id'] != route_id or trip['service_id'] not in active:
                continue
            visits = sorted(times[trip['trip_id']], key=lambda st: int(st['stop_sequence']))
            if not at(day, visits[0]['departure_time']) <= now <= at(day, visits[-1]['arrival_time']):
                continue
            last = [st for st in visits if at(day, st['departure_time']) <= now][-1]
            stop = stops[last['stop_id']]
            result.append({
                'vehiclename': 'Bus ' + trip['block_id'], 'lastupdate': stamp(now),
                'laststop': stop['stop_name'], 'latitude': stop['stop_lat'], 'longitude': stop['stop_lon'],
                'routename': route['route_long_name'], 'routeid': route_id,
                'direction': 'O' if trip['direction_id'] == '0' else 'I', 'sign': trip['trip_headsign']})
    return xml('vehicles', 'vehicle', result)


def backend(query):
    api = query.get('api', '')
    if api.startswith('currentSponsorship'):
        return {'json': {'sponsorship': settings().get('sponsorship')}}
    if api == 'sponsorImp':
        ad, count = query.get('sponsorAdID', ''), int(query.get('count', '0'))
        with lock:
            impressions[ad] = impressions.get(ad, 0) + count
            total = impressions[ad]
        print('impressions of sponsor ad %s: %d' % (ad, total), flush=True)
        return {'json': {'sponsorAdID': ad, 'impressions': total}}
    return None


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, content_type, headers=None):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def handle_request(self):
        url = urlparse(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        if url.path == '/sql/pvta-gtfs.zip':
            mtime, data = schedule_zip()
            return self.answer(200, data, 'application/zip', {'Last-Modified': formatdate(mtime, usegmt=True)})
        if url.path == '/index.php' and query.get('controller') == 'GetSystemInformationAndroid':
            s = settings()
            body = {'json': {'version': s.get('appVersion'), 'sdk': s.get('appSDK')}}
            return self.answer(200, json.dumps(body).encode(), 'application/json')
        answer = backend(query) if url.path == '/website/backend.php' else None
        if answer is not None:
            return self.answer(200, json.dumps(answer).encode(), 'application/json')
        if url.path == '/vehicles/track.php' and ('stopid' in query or 'routeid' in query):
            body = departures(query['stopid']) if 'stopid' in query else vehicles(query['routeid'])
            return self.answer(200, body.encode(), 'text/xml')
        self.answer(404, b'not found', 'text/plain')

    do_GET = do_POST = do_HEAD = handle_request


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('stand-in transit server on 127.0.0.1:%d' % port, flush=True)
    server.serve_forever()
