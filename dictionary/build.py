#!/usr/bin/env python3
"""Builds the sample dictionaries src/main/assets/.e2c and .c2e from dictionary/sample.json.
Run from anywhere: python3 dictionary/build.py"""
import base64, json, os, sqlite3

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ASSETS = os.path.join(ROOT, 'src', 'main', 'assets')


def encrypt(text, word):
    # XOR with the URL-safe Base64 (padded) of the headword, as AppUtil.decrypt undoes it
    key = base64.urlsafe_b64encode(word.encode('utf-8'))
    return bytes(b ^ key[i % len(key)] for i, b in enumerate(text.encode('utf-8')))


def row(word, h5, pr, sen=None):
    dump = lambda o: json.dumps(o, ensure_ascii=False, separators=(',', ':'))
    desc = [{'h2': word, 'h5': h5, 'pr': [{'h3': p, 'ol': ol} for p, ol in pr]}]
    sents = sen and [{'h2': word, 'pr': [{'h3': p, 'ol': [{'t1': a, 't2': b} for a, b in ol]} for p, ol in sen]}]
    # No sentences: an empty blob, which the app reads as "" and skips
    return word, encrypt(dump(desc), word), encrypt(dump(sents), word) if sen else b''


def build(name, prefix, tables):
    path = os.path.join(ASSETS, name)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute('PRAGMA page_size = 1024')
    db.execute('CREATE TABLE android_metadata (locale TEXT)')
    db.execute("INSERT INTO android_metadata VALUES ('en_US')")
    for c in 'abcdefghijklmnopqrstuvwxyz':
        db.execute('CREATE TABLE IF NOT EXISTS %s%s (word VARCHAR,description BLOB,sentence BLOB);' % (prefix, c))
        db.executemany('INSERT INTO %s%s VALUES (?,?,?)' % (prefix, c), tables.get(c, []))
    db.execute('PRAGMA user_version = 1')
    db.commit()
    db.close()


src = json.load(open(os.path.join(ROOT, 'dictionary', 'sample.json'), encoding='utf-8'))
os.makedirs(ASSETS, exist_ok=True)
e2c = {}
for e in src['e2c']:
    e2c.setdefault(e[0][0].lower(), []).append(row(*e))
build('.e2c', 'e2c_', e2c)
build('.c2e', 'c2e_', {c: [row(e[0], '', *e[1:]) for e in es] for c, es in src['c2e'].items()})
