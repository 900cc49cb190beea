-- Reference data and a small example data set for the bouwplannen database (run after schema.sql;
-- it empties every table first, so it can be run again on its own).
--
-- Area (EPSG:28992, squares given as x1-x2 / y1-y2):
--   provincie 1 Utrecht      120000-160000 / 440000-480000
--   regio 1 Regio Oost       140000-160000 / 450000-470000 (gemeenten Amersfoort and Zeist)
--   gemeente 1 Amersfoort    150000-160000 / 460000-470000, regio Oost
--   gemeente 2 Zeist         140000-150000 / 450000-460000, regio Oost
--   gemeente 3 Houten        130000-140000 / 440000-450000, no regio
--
-- Users (password of every user: welkom):
--   1 gemeente   gemeente@example.org   gemeente Amersfoort
--   2 regio      regio@example.org      regio Oost
--   3 provincie  provincie@example.org  provincie Utrecht
--   4 rijk       rijk@example.org       rijk = true
--   5 beheerder  beheerder@example.org  provincie Utrecht, beheerder = true
--
-- Plans (id, gemeente, gebruikgegevens level, statusproject, square):
--   1 Amersfoort  1 Openbaar                                4 In uitvoering     152000-154000 / 462000-464000
--   2 Amersfoort  3 Alleen gemeente                         3 In voorbereiding  153000-155000 / 463000-465000
--   3 Amersfoort  4 Alle ingelogde gebruikers               13 Vervallen        156000-157000 / 466000-467000
--   4 Zeist       5 Gemeente, eigen regio, eigen provincie  2 Idee              142000-144000 / 452000-454000
--   5 Zeist       2 Gemeente, eigen regio                   5 Afgerond          146000-148000 / 456000-458000
--   6 Houten      1 Openbaar                                1 Onbekend          132000-134000 / 442000-444000
-- Plans 1 and 2 overlap in 153000-154000 / 463000-464000; the point x=153500, y=463500 lies in
-- both (and in no other plan).

BEGIN;

TRUNCATE bouwplanopmerking, bouwplanadditionalvariable, bouwplanvariable, bouwplan,
    provincieadditionalvariablevalue_regio, provincieadditionalvariablevalue,
    provincieadditionalvariable_regio, provincieadditionalvariable, provincievariable,
    configurablevariable, gebruiker, gemeente, gemeente_geom, regio, provincie, statusproject,
    statusplanologisch, plantype, ontwikkelaartype, woonmilieu, woonmilieu_rosetta,
    gebruikgegevens, periode
    RESTART IDENTITY CASCADE;

-- Reference data

INSERT INTO gebruikgegevens (id, naam, volgorde) VALUES
    (1, 'Openbaar', 1),
    (2, 'Gemeente, eigen regio', 2),
    (3, 'Alleen gemeente', 3),
    (4, 'Alle ingelogde gebruikers', 4),
    (5, 'Gemeente, eigen regio, eigen provincie', 5);

-- Row 1 is Statusproject.ONBEKEND_ID; 13 (Vervallen) is left out of the map identify.
INSERT INTO statusproject (id, type, volgorde) VALUES
    (1, 'Onbekend', 1),
    (2, 'Idee', 2),
    (3, 'In voorbereiding', 3),
    (4, 'In uitvoering', 4),
    (5, 'Afgerond', 5),
    (13, 'Vervallen', 6);

INSERT INTO statusplanologisch (id, type) VALUES
    (1, 'Onbekend'),
    (2, 'Geen bestemmingsplan'),
    (3, 'Bestemmingsplan in voorbereiding'),
    (4, 'Bestemmingsplan vastgesteld'),
    (5, 'Bestemmingsplan onherroepelijk');

INSERT INTO plantype (id, type, kleur) VALUES
    (1, 'Nieuwbouw', '#FF0000'),
    (2, 'Herstructurering', '#0000FF'),
    (3, 'Transformatie', '#00AA00'),
    (4, 'Onbekend', '#888888');

INSERT INTO ontwikkelaartype (id, type) VALUES
    (1, 'Gemeente'),
    (2, 'Corporatie'),
    (3, 'Marktpartij'),
    (4, 'Particulier');

INSERT INTO woonmilieu (id, type) VALUES
    (1, 'Centrum-stedelijk'),
    (2, 'Buiten-centrum'),
    (3, 'Groen-stedelijk'),
    (4, 'Centrum-dorps'),
    (5, 'Landelijk');

INSERT INTO woonmilieu_rosetta (id, value) VALUES
    (1, 'Stedelijk'),
    (2, 'Dorps'),
    (3, 'Landelijk');

-- LABEL rows carry the labels of the price classes; SEARCH rows are named after Solr facet
-- fields; OPTIONAL rows name the optional fields of the plan form.
INSERT INTO configurablevariable (id, name, label, type) VALUES
    (1, 'Koop1', 'Koop1', 'LABEL'),
    (2, 'Koop2', 'Koop2', 'LABEL'),
    (3, 'Koop3', 'Koop3', 'LABEL'),
    (4, 'Koop4', 'Koop4', 'LABEL'),
    (5, 'Huur1', 'Huur1', 'LABEL'),
    (6, 'Huur2', 'Huur2', 'LABEL'),
    (7, 'Huur3', 'Huur3', 'LABEL'),
    (8, 'Huur4', 'Huur4', 'LABEL'),
    (9, 'plantype_facet', 'Plantype', 'SEARCH'),
    (10, 'statusproject_facet', 'Status project', 'SEARCH'),
    (11, 'gemeente_facet', 'Gemeente', 'SEARCH'),
    (12, 'woonmilieu', 'Woonmilieu', 'OPTIONAL'),
    (13, 'ontwikkelaartype', 'Ontwikkelaartype', 'OPTIONAL'),
    (14, 'knelpunten', 'Knelpunten', 'OPTIONAL');

-- Areas

INSERT INTO provincie (id, naam, the_geom) VALUES
    (1, 'Utrecht', 'SRID=28992;POLYGON((120000 440000,160000 440000,160000 480000,120000 480000,120000 440000))');

INSERT INTO regio (id, naam, the_geom, provincieid) VALUES
    (1, 'Regio Oost', 'SRID=28992;POLYGON((140000 450000,160000 450000,160000 470000,140000 470000,140000 450000))', 1);

INSERT INTO gemeente_geom (id, the_geom) VALUES
    (1, 'SRID=28992;POLYGON((150000 460000,160000 460000,160000 470000,150000 470000,150000 460000))'),
    (2, 'SRID=28992;POLYGON((140000 450000,150000 450000,150000 460000,140000 460000,140000 450000))'),
    (3, 'SRID=28992;POLYGON((130000 440000,140000 440000,140000 450000,130000 450000,130000 440000))');

INSERT INTO gemeente (id, naam, provincieid, regioid, gemeentegeomid) VALUES
    (1, 'Amersfoort', 1, 1, 1),
    (2, 'Zeist', 1, 1, 2),
    (3, 'Houten', 1, NULL, 3);

-- Users, one per role

INSERT INTO gebruiker (id, gebruikersnaam, wachtwoord, naam, email, beheerder, rijk, gemeenteid, regioid, provincieid) VALUES
    (1, 'gemeente', 'welkom', 'Gebruiker gemeente Amersfoort', 'gemeente@example.org', false, false, 1, NULL, NULL),
    (2, 'regio', 'welkom', 'Gebruiker Regio Oost', 'regio@example.org', false, false, NULL, 1, NULL),
    (3, 'provincie', 'welkom', 'Gebruiker provincie Utrecht', 'provincie@example.org', false, false, NULL, NULL, 1),
    (4, 'rijk', 'welkom', 'Gebruiker rijk', 'rijk@example.org', false, true, NULL, NULL, NULL),
    (5, 'beheerder', 'welkom', 'Beheerder provincie Utrecht', 'beheerder@example.org', true, false, NULL, NULL, 1);

-- Fields chosen by the province: two search facets and one optional field.
INSERT INTO provincievariable (id, provincieid, variableid, value) VALUES
    (1, 1, 9, NULL),
    (2, 1, 10, NULL),
    (3, 1, 12, NULL);

-- Extra fields of the province (regio -1 in the admin JSON = usedbymunicipalities):
--   1 Duurzaamheid (dropdown) for Regio Oost and for gemeenten without regio
--   2 Levensloopbestendig (text) for Regio Oost and for gemeenten without regio
--   3 label for Koop1: 'Sociale koop' in Regio Oost, 'Goedkope koop' for gemeenten without regio
INSERT INTO provincieadditionalvariable (id, provincieid, additional_variable, type, location, maincategory,
        additionfield, provincefield, label, usedbymunicipalities) VALUES
    (1, 1, 'Duurzaamheid', 'dropdown', 'algemeen', 'none', false, false, false, true),
    (2, 1, 'Levensloopbestendig', 'text', 'woningen', 'none', true, false, false, true),
    (3, 1, 'Koop1', 'label', 'woningen', 'none', false, false, true, false);

INSERT INTO provincieadditionalvariable_regio (provincieadditionalvariableid, regioid) VALUES
    (1, 1),
    (2, 1),
    (3, 1);

INSERT INTO provincieadditionalvariablevalue (id, provincieadditionalvariableid, value, usedbymunicipalities) VALUES
    (1, 1, 'BENG', false),
    (2, 1, 'Nul-op-de-meter', true),
    (3, 1, 'Gasloos', true),
    (4, 3, 'Sociale koop', false),
    (5, 3, 'Goedkope koop', true);

INSERT INTO provincieadditionalvariablevalue_regio (provincieadditionalvariablevalueid, regioid) VALUES
    (1, 1),
    (2, 1),
    (4, 1);

-- Plans

INSERT INTO bouwplan (id, naam, plaatsnaam, referentienummer, bestemmingsplannaam, imronummer, masterplan,
        gemeenteid, ontwikkelaartypeid, ontwikkelaar_namelijk, plantypeid, statusplanologischid, statusprojectid,
        gebruikgegevensid, woonmilieuid, woonmilieuabf14id, woonmilieu_rosettaid, gebruikerid,
        jaar_eerste_oplevering, jaar_laatste_oplevering, totaalcapaciteit, restcapaciteit, gerealiseerdecapaciteit,
        totaalsloop, resterendesloop, gerealiseerdesloop,
        koop1, koop2, koop3, koop4, koopprijsonbekend, kooptotaal,
        huur1, huur2, huur3, huur4, huurprijsonbekend, huurtotaal,
        eensgezins, meergezins, woningtypeonbekend, onbekendonbekend,
        knelpunten, opmerkingen, opmerkingenprive, opmerkingenprovincie,
        detail_type, detail_type_sloop, planidentificatie, aanmaakdatum, datumlaatstewijziging, the_geom) VALUES
    (1, 'Amersfoort Centrum', 'Amersfoort', 'AMF-001', 'Binnenstad', 'NL.IMRO.0307.BP001', 'Binnenstad 2030',
        1, 2, 'Woningstichting Amersfoort', 1, 4, 4,
        1, 1, 1, 1, 1,
        2024, 2027, 120, 70, 50,
        10, 4, 6,
        10, 20, 15, 5, 0, 50,
        30, 20, 10, 10, 0, 70,
        40, 80, 0, 0,
        NULL, 'Openbare opmerking bij Amersfoort Centrum', 'Prive opmerking', NULL,
        'Per jaar', 'Per jaar', 'NL.IMRO.0307.PLAN001', '2024-01-15 10:00:00', '2024-06-01 12:00:00',
        'SRID=28992;POLYGON((152000 462000,154000 462000,154000 464000,152000 464000,152000 462000))'),
    (2, 'Vathorst West', 'Amersfoort', 'AMF-002', 'Vathorst', NULL, NULL,
        1, 3, NULL, 2, 3, 3,
        3, 3, 3, 1, 1,
        2025, 2028, 80, 80, 0,
        0, 0, 0,
        20, 20, 0, 0, 0, 40,
        20, 20, 0, 0, 0, 40,
        50, 30, 0, 0,
        'Stikstof', NULL, NULL, NULL,
        'Per jaar', 'Geen detailplanning voor sloop', NULL, '2024-02-01 09:00:00', '2024-05-01 09:00:00',
        'SRID=28992;POLYGON((153000 463000,155000 463000,155000 465000,153000 465000,153000 463000))'),
    (3, 'Soesterkwartier', 'Amersfoort', 'AMF-003', NULL, NULL, NULL,
        1, 1, NULL, 3, 2, 13,
        4, 2, 2, 1, 1,
        2023, 2024, 30, 30, 0,
        0, 0, 0,
        NULL, NULL, NULL, NULL, NULL, NULL,
        NULL, NULL, NULL, NULL, NULL, NULL,
        NULL, NULL, 30, 0,
        NULL, 'Plan vervallen', NULL, NULL,
        'Geen detailplanning', 'Geen detailplanning voor sloop', NULL, '2023-03-01 09:00:00', '2023-09-01 09:00:00',
        'SRID=28992;POLYGON((156000 466000,157000 466000,157000 467000,156000 467000,156000 466000))'),
    (4, 'Zeist Noord', 'Zeist', 'ZST-001', 'Zeist Noord', NULL, NULL,
        2, 3, NULL, 1, 3, 2,
        5, 3, 3, 2, NULL,
        2026, 2030, 200, 200, 0,
        20, 20, 0,
        NULL, NULL, NULL, NULL, 100, 100,
        NULL, NULL, NULL, NULL, 100, 100,
        NULL, NULL, 200, 0,
        NULL, NULL, NULL, 'Opmerking provincie',
        'Geen detailplanning', 'Geen detailplanning voor sloop', NULL, '2024-04-01 09:00:00', '2024-04-01 09:00:00',
        'SRID=28992;POLYGON((142000 452000,144000 452000,144000 454000,142000 454000,142000 452000))'),
    (5, 'Zeist Zuid', 'Zeist', 'ZST-002', 'Zeist Zuid', NULL, NULL,
        2, 4, 'Particulier collectief', 4, 5, 5,
        2, 4, 4, 2, NULL,
        2020, 2022, 40, 0, 40,
        5, 0, 5,
        10, 10, 0, 0, 0, 20,
        10, 10, 0, 0, 0, 20,
        40, 0, 0, 0,
        NULL, NULL, NULL, NULL,
        'Per jaar', 'Per jaar', NULL, '2020-01-01 09:00:00', '2022-12-31 09:00:00',
        'SRID=28992;POLYGON((146000 456000,148000 456000,148000 458000,146000 458000,146000 456000))'),
    (6, 'Houten Oost', 'Houten', 'HTN-001', NULL, NULL, NULL,
        3, NULL, NULL, 1, 1, 1,
        1, 5, 5, 3, NULL,
        2027, 2029, 60, 60, 0,
        0, 0, 0,
        NULL, NULL, NULL, NULL, NULL, NULL,
        NULL, NULL, NULL, NULL, NULL, NULL,
        NULL, NULL, 60, 0,
        NULL, NULL, NULL, NULL,
        'Geen detailplanning', 'Geen detailplanning voor sloop', NULL, '2024-05-01 09:00:00', '2024-05-01 09:00:00',
        'SRID=28992;POLYGON((132000 442000,134000 442000,134000 444000,132000 444000,132000 442000))');

-- Yearly figures (plans 1, 2 and 5)
INSERT INTO bouwplanvariable (id, bouwplan, year, gepland, gerealiseerd, sloop, gerealiseerdesloop,
        eengezinskoop1, eengezinskoop2, eengezinshuur1, meergezinskoop1, meergezinshuur1, meergezinshuur2,
        eengezinsgerealiseerd, meergezinsgerealiseerd, onbekendgerealiseerd,
        eengezinsonbekend, meergezinsonbekend, onbekendonbekend) VALUES
    (1, 1, 2024, 50, true, 6, true, 10, 10, 10, 10, 5, 5, true, true, false, 0, 0, 0),
    (2, 1, 2025, 40, false, 4, false, 10, 0, 10, 10, 5, 5, false, false, false, 0, 0, 0),
    (3, 1, 2026, 30, false, 0, false, 0, 10, 0, 10, 5, 5, false, false, false, 0, 0, 0),
    (4, 2, 2025, 40, false, NULL, NULL, 20, 0, 20, 0, 0, 0, false, false, false, 0, 0, 0),
    (5, 2, 2026, 40, false, NULL, NULL, 0, 20, 0, 0, 10, 10, false, false, false, 0, 0, 0),
    (6, 5, 2021, 20, true, 5, true, 10, 0, 10, 0, 0, 0, true, false, false, 0, 0, 0),
    (7, 5, 2022, 20, true, 0, false, 0, 0, 0, 10, 10, 0, false, true, false, 0, 0, 0);

-- Extra field values: a dropdown stores the id of the chosen value.
INSERT INTO bouwplanadditionalvariable (id, bouwplanid, variableid, variablevalue) VALUES
    (1, 1, 1, '1'),
    (2, 1, 2, '12'),
    (3, 4, 1, '2'),
    (4, 6, 1, '3');

-- Comments; accesslevel 1 is the private comment of its author.
INSERT INTO bouwplanopmerking (id, bouwplanid, gebruikerid, opmerking, accesslevel) VALUES
    (1, 1, 1, 'Eigen notitie: overleg met corporatie plannen', 1),
    (2, 2, 1, 'Gedeelde opmerking over de planning', 4);

-- Let new rows continue after the explicit ids.
SELECT setval(pg_get_serial_sequence('gebruikgegevens', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM gebruikgegevens;
SELECT setval(pg_get_serial_sequence('statusproject', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM statusproject;
SELECT setval(pg_get_serial_sequence('statusplanologisch', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM statusplanologisch;
SELECT setval(pg_get_serial_sequence('plantype', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM plantype;
SELECT setval(pg_get_serial_sequence('ontwikkelaartype', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM ontwikkelaartype;
SELECT setval(pg_get_serial_sequence('woonmilieu', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM woonmilieu;
SELECT setval(pg_get_serial_sequence('woonmilieu_rosetta', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM woonmilieu_rosetta;
SELECT setval(pg_get_serial_sequence('periode', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM periode;
SELECT setval(pg_get_serial_sequence('configurablevariable', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM configurablevariable;
SELECT setval(pg_get_serial_sequence('provincie', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM provincie;
SELECT setval(pg_get_serial_sequence('regio', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM regio;
SELECT setval(pg_get_serial_sequence('gemeente_geom', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM gemeente_geom;
SELECT setval(pg_get_serial_sequence('gemeente', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM gemeente;
SELECT setval(pg_get_serial_sequence('gebruiker', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM gebruiker;
SELECT setval(pg_get_serial_sequence('provincievariable', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM provincievariable;
SELECT setval(pg_get_serial_sequence('provincieadditionalvariable', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM provincieadditionalvariable;
SELECT setval(pg_get_serial_sequence('provincieadditionalvariablevalue', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM provincieadditionalvariablevalue;
SELECT setval(pg_get_serial_sequence('bouwplan', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM bouwplan;
SELECT setval(pg_get_serial_sequence('bouwplanvariable', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM bouwplanvariable;
SELECT setval(pg_get_serial_sequence('bouwplanadditionalvariable', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM bouwplanadditionalvariable;
SELECT setval(pg_get_serial_sequence('bouwplanopmerking', 'id'), COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) FROM bouwplanopmerking;

COMMIT;
